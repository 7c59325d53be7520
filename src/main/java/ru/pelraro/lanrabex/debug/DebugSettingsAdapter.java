/*
 * Feeds a RecyclerView with one debug-parameter row per incoming pair and acts as every row's
 * EditClickListener. Only the names of the given pairs are kept; each value is read from
 * NotificationFactory.getDebugParam, once in the constructor and again on every bind, so rows show
 * whatever is stored at bind time. For "_time" rows, onEditClick opens a dialog of intervals from
 * IntervalSpinnerAdapter. Picking one writes the current time plus that interval, in milliseconds,
 * into the EditText, and the holder then saves it.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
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

import app.common.IntervalSpinnerAdapter;
import ru.pelraro.lanrabex.api.NotificationFactory;

class DebugSettingsAdapter extends RecyclerView.Adapter<DebugParamViewHolder> implements DebugParamViewHolder.EditClickListener
{
    private final Context context;
    /**
     * Created on first use by getPickerAdapter and reused for every later dialog.
     */
    private ArrayAdapter<String> pickerAdapter;
    private final List<Pair<String, Object>> pairs;

    DebugSettingsAdapter(@NonNull Context context, @NonNull List<? extends Pair<String, ?>> pairs)
    {
        // Copies the names and pairs each with its value from getDebugParam; the second element of
        // the input pairs is ignored.
        this.pairs = new ArrayList<>(pairs.size());
        for(Pair<String, ?> pair: pairs)
        {
            this.pairs.add(new Pair<>(pair.first, NotificationFactory.getDebugParam(pair.first)));
        }

        this.context = context;
    }

    private ArrayAdapter<String> getPickerAdapter()
    {
        if(pickerAdapter == null)
        {
            pickerAdapter = new IntervalSpinnerAdapter(context, 17367058);
        }
        return pickerAdapter;
    }

    @NonNull
    @Override
    public DebugParamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_settings_item, parent, false);
        return new DebugParamViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull DebugParamViewHolder holder, int position)
    {
        Pair<String, Object> pair = pairs.get(position);
        holder.setName(pair.first);

        // Reads the stored value again here instead of using pair.second, so a change saved from
        // another row shows once this row is rebound.
        final Object value = NotificationFactory.getDebugParam(pair.first);
        if(value != null)
        {
            holder.setValue(value.toString());
        }
        else
        {
            // A missing value is passed as null, which leaves the box empty.
            holder.setValue(null);
        }
    }

    @Override
    public int getItemCount()
    {
        return pairs.size();
    }

    @Override
    public void onEditClick(@NonNull final EditText editText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ArrayAdapter<String> adapter = getPickerAdapter();
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // parseIntervalMillis can return null for an item it cannot read; the text is then
                // left unchanged, but the dialog still closes.
                final Long milliseconds = IntervalSpinnerAdapter.parseIntervalMillis(adapter.getItem(which));
                if(milliseconds != null)
                {
                    final long now = System.currentTimeMillis();
                    // Writes an absolute time, for example now = 1,000,000 and an interval of
                    // 60,000 gives "1060000"; Locale.US keeps the digits ASCII so the saved value
                    // stays numeric.
                    editText.setText(String.format(Locale.US, "%d", now + milliseconds));
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
