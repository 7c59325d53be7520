package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

/**
 * Lists debug parameters by name. For time values, it offers a dialog of preset shifts from the
 * current time.
 */
class DebugSettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> implements SettingsViewHolder.OnShowShiftDialog {
    private final List<Pair<String, Object>> items;
    private final Context context;
    private ArrayAdapter<String> shiftAdapter;

    /**
     * Only the names of the given pairs are kept. Their values are replaced by the current debug
     * parameter values.
     */
    DebugSettingsAdapter(@NonNull Context context, @NonNull List<Pair<String, Object>> settings) {
        this.items = new ArrayList<>(settings.size());

        for (Pair<String, Object> filterItem : settings) {
            items.add(new Pair<>(filterItem.first, NotificationFactory.getDebugParam(filterItem.first)));
        }

        this.context = context;
    }

    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_settings_item, parent, false);
        return new SettingsViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingsViewHolder holder, int position) {
        // The stored value is ignored. The current value is read again on each bind, so the row
        // shows later changes.
        final Pair<String, Object> item = items.get(position);
        holder.setName(item.first);

        final Object value;
        if ((value = NotificationFactory.getDebugParam(item.first)) != null) {
            holder.setValue(value.toString());
        } else {
            // Null clears the field, so a recycled holder does not keep the previous row's value.
            holder.setValue(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onShowShiftDialog(@NonNull final EditText editText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ArrayAdapter<String> arrayAdapter = getShiftAdapter();
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Long time;
                // parseShift may return null; the text is then left unchanged. The shift is in
                // milliseconds: a shift of 60000 at time 1000000 writes 1060000.
                if ((time = TimeShiftAdapter.parseShift(arrayAdapter.getItem(which))) != null) {
                    final long current = System.currentTimeMillis();
                    editText.setText(String.format(Locale.US, "%d", current + time));
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Created on the first dialog and reused by later ones.
     */
    private ArrayAdapter<String> getShiftAdapter() {
        if (shiftAdapter == null) {
            shiftAdapter = new TimeShiftAdapter(context, android.R.layout.select_dialog_singlechoice);
        }
        return shiftAdapter;
    }
}
