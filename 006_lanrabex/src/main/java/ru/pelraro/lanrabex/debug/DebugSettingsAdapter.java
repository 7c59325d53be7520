/*
 * Shows debug parameters in a RecyclerView, one row per name, with each value read from
 * NotificationFactory whenever a row binds. Rows report value clicks back to this adapter, which
 * opens a dialog of interval options. Picking one writes a timestamp of now plus that interval
 * into the row's EditText.
 */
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

import ru.pelraro.lanrabex.api.NotificationFactory;

final class DebugSettingsAdapter extends RecyclerView.Adapter<ParamViewHolder> implements ParamViewHolder.ValueClickListener {
    private final Context context;
    private final List<Pair<String, Object>> settingItems;
    private ArrayAdapter<String> optionsAdapter;

    /**
     * Only the names of the given items are kept; each value is replaced by the debug parameter
     * that is current at construction.
     */
    DebugSettingsAdapter(@NonNull Context context, @NonNull List<Pair<String, Object>> settingItems) {
        this.settingItems = new ArrayList<>(settingItems.size());
        for (Pair<String, Object> item : settingItems) {
            this.settingItems.add(new Pair<String, Object>(item.first, NotificationFactory.getDebugParam(item.first)));
        }

        this.context = context;
    }

    @Override
    public int getItemCount() {
        return settingItems.size();
    }

    @Override
    public void onValueClicked(@NonNull final EditText valueEdit) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The interval list is built on the first click and reused by every later dialog from this
        // adapter.
        if (optionsAdapter == null) {
            optionsAdapter = new IntervalAdapter(context);
        }

        final ArrayAdapter<String> adapter = optionsAdapter;

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null duration leaves the field unchanged, though the dialog still closes.
                // Otherwise the text is the sum in decimal: a current time of 1000000 and a
                // duration of 60000 give 1060000.
                Long duration = IntervalAdapter.parseDuration(adapter.getItem(which));
                if (duration != null) {
                    long time = System.currentTimeMillis();
                    // Locale.US keeps the digits in ASCII whatever the device locale is.
                    valueEdit.setText(String.format(Locale.US, "%d", time + duration));
                }

                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onBindViewHolder(@NonNull ParamViewHolder viewHolder, int position) {
        Pair<String, Object> item = settingItems.get(position);

        viewHolder.nameView.setText(item.first);

        // The value is fetched again rather than taken from settingItems, so rebinding shows the
        // latest debug value; a null value clears the field.
        Object value = NotificationFactory.getDebugParam(item.first);
        if (value != null) {
            String strValue = value.toString();
            viewHolder.valueEdit.setText(strValue);
        } else {
            viewHolder.valueEdit.setText(null);
        }
    }

    @NonNull
    @Override
    public ParamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_settings_item, parent, false);
        return new ParamViewHolder(view, this);
    }
}
