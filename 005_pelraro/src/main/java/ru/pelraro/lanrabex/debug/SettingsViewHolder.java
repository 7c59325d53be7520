/*
 * Binds one row of a debug settings list: a name label and an editable value. Every edit to the
 * value is pushed to NotificationFactory.setDebugParam under the row's name. A click on a row
 * whose name contains "_time" hands its EditText to the OnShowShiftDialog callback.
 */
package ru.pelraro.lanrabex.debug;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

class SettingsViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {

    private final EditText value;
    private final TextView name;

    /**
     * Callback for time rows; when it is null, clicks on those rows do nothing.
     */
    private final OnShowShiftDialog listener;

    /**
     * Finds the name and value views inside the row layout and registers this holder on the value
     * field as both click listener and text watcher.
     */
    public SettingsViewHolder(@NonNull View itemView, OnShowShiftDialog listener) {
        super(itemView);
        value = itemView.findViewById(R.id.value);
        name = itemView.findViewById(R.id.name);
        this.listener = listener;
        value.setOnClickListener(this);
        value.addTextChangedListener(this);
    }

    public void setName(String newName) {
        name.setText(newName);
    }

    /**
     * setText fires the watcher, so binding a value also writes it back through setDebugParam
     * under whatever the name label shows at that moment; call setName first.
     */
    public void setValue(String valueText) {
        value.setText(valueText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        value.requestFocus();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable is stored as a null parameter value; otherwise the full current text is
        // stored, keyed by the label text.
        if (s != null) {
            NotificationFactory.setDebugParam(name.getText().toString(), s.toString());
        } else {
            NotificationFactory.setDebugParam(name.getText().toString(), null);
        }
    }

    @Override
    public void onClick(View v) {
        TextView name = itemView.findViewById(R.id.name);
        // The cast holds because this listener is registered only on the value EditText.
        EditText editText = (EditText) v;

        // Only time-named rows open the shift dialog: a row named "start_time" does, a row named
        // "start" does not.
        if (name.getText().toString().contains("_time") && listener != null)
            listener.onShowShiftDialog(editText);
    }

    interface OnShowShiftDialog {

        void onShowShiftDialog(@NonNull final EditText editText);

    }

}
