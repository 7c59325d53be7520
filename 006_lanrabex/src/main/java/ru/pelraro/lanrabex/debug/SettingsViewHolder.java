/*
 * Binds one row of a RecyclerView list that shows a named debug parameter next to an editable
 * value. Each text edit is written straight to NotificationFactory.setDebugParam under the row's
 * name. Clicking the value of a row whose name contains "_time" asks the listener to open a shift
 * dialog for that field.
 */
package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.lanrabex.api.NotificationFactory;

class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TextWatcher {

    private final OnShowShiftDialog listener;
    private final EditText value;
    private final TextView name;

    /**
     * Callback through which the owning screen shows the time shift picker for the tapped field.
     */
    interface OnShowShiftDialog {
        void onShowShiftDialog(@NonNull EditText timeFiled);
    }

    public SettingsViewHolder(@NonNull View itemView, OnShowShiftDialog listener) {
        super(itemView);
        value = (EditText) itemView.findViewById(R.id.value);
        name = (TextView) itemView.findViewById(R.id.name);
        this.listener = listener;
        value.setOnClickListener(this);
        // The watcher is attached once here, so setValue also triggers afterTextChanged and writes
        // the value back to NotificationFactory.
        value.addTextChangedListener(this);
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    @Override
    public void onClick(View v) {
        // Looks up the name view from itemView again instead of using the field; both refer to
        // R.id.name.
        final TextView name = (TextView) itemView.findViewById(R.id.name);
        final EditText editText = (EditText) v;
        // Example: a row named "start_time" opens the dialog, while "start" leaves the field for
        // plain typing; a null listener means no dialog opens.
        if (name.getText().toString().contains("_time") && listener != null) {
            listener.onShowShiftDialog(editText);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        value.requestFocus();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both branches store the current text under the row's name; null is passed only when the
        // Editable itself is null.
        if (s != null) {
            NotificationFactory.setDebugParam(name.getText().toString(), s.toString());
        } else {
            NotificationFactory.setDebugParam(name.getText().toString(), null);
        }
    }
}
