/*
 * RecyclerView adapter that lists debug parameters by name, with current values read from
 * NotificationFactory.getDebugParam. Each row's SettingsViewHolder gets this adapter as its
 * OnShowShiftDialog callback. When a row asks for it, the adapter shows a dialog of time shifts
 * from a TimeShiftAdapter. The chosen shift, added to the current time in milliseconds, is written
 * into that row's EditText. The shift list adapter is built once and reused for every later
 * dialog.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

class DebugSettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> implements SettingsViewHolder.OnShowShiftDialog {
    /**
     * Keys come from the constructor's list and fix the row order and count. Values are captured
     * at construction, but rows are rendered from fresh getDebugParam reads.
     */
    private final List<Pair<String, Object>> items;

    @NonNull
    private final Context context;

    private ArrayAdapter<String> shiftAdapter;

    DebugSettingsAdapter(@NonNull Context context, @NonNull List<Pair<String, Object>> items) {
        // The second element of each incoming pair is ignored. The stored value is whatever
        // getDebugParam returns for the key at this moment, possibly null.
        this.items = new ArrayList(items.size());
        for (Pair<String, ?> kvp : items) {
            this.items.add(new Pair(kvp.first, NotificationFactory.getDebugParam((String) kvp.first)));
        }
        this.context = context;
    }

    @Override
    @NonNull
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SettingsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_settings_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
        Pair<String, Object> kvp = (Pair) this.items.get(position);
        holder.setName((String) kvp.first);
        Object value;
        // Reads the parameter again on every bind, so the row shows changes made after
        // construction. A null value is passed on as null rather than as the text "null".
        if ((value = NotificationFactory.getDebugParam((String) kvp.first)) != null) {
            holder.setValue(value.toString());
        } else {
            holder.setValue(null);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onShowShiftDialog(@NonNull final EditText editText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        final ArrayAdapter<String> adapter = getShiftAdapter();
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Long shift;
                // parseShift may return null for an entry; the EditText is then left unchanged,
                // but the dialog still closes. Example: with a shift of 60000 and a current time
                // of 1000, the field receives "61000". Locale.US keeps the digits ASCII.
                if ((shift = TimeShiftAdapter.parseShift((String) adapter.getItem(which))) != null) {
                    editText.setText(String.format(Locale.US, "%d", new Object[]{Long.valueOf(System.currentTimeMillis() + shift.longValue())}));
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private ArrayAdapter<String> getShiftAdapter() {
        // Created on the first dialog and kept, so later dialogs reuse the same list adapter and
        // context.
        if (this.shiftAdapter == null) {
            this.shiftAdapter = new TimeShiftAdapter(this.context, 17367058);
        }
        return this.shiftAdapter;
    }
}
