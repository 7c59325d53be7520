/*
 * Binds one row of an editable parameter list, made of a name label and a value field. Each text
 * change in the value is written straight to NotificationFactory.setDebugParam under the row's
 * current name. A tap on the value goes to the ValueClickListener only when the name contains
 * "_time". The holder registers itself as both the click and the text listener, so text set
 * programmatically is also written through.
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

final class ParamViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {

    /**
     * Receives the tapped value field itself, so the receiver can change its text directly.
     */
    interface ValueClickListener {
        void onValueClicked(@NonNull EditText editText);
    }

    final EditText valueEdit;
    final TextView nameView;

    private final ValueClickListener listener;

    public ParamViewHolder(@NonNull View itemView, ValueClickListener listener) {
        super(itemView);

        valueEdit = (EditText) itemView.findViewById(R.id.value);
        nameView = (TextView) itemView.findViewById(R.id.name);

        this.listener = listener;

        valueEdit.setOnClickListener(this);
        valueEdit.addTextChangedListener(this);
    }

    @Override
    public final void onClick(View v) {
        // The name is looked up again by id at click time, so it matches whatever the row is bound
        // to now.
        final TextView name = (TextView) itemView.findViewById(R.id.name);
        final EditText value = (EditText) v;
        final String nameString = name.getText().toString();
        // This is a substring match, so "start_time" qualifies and "timeout" does not.
        if (nameString.contains("_time")) {
            // The listener may be null, and then taps are ignored.
            if (listener != null) {
                listener.onValueClicked(value);
            }
        }
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // noop
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Keeps focus on the value field after each change.
        valueEdit.requestFocus();
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (s != null) {
            NotificationFactory.setDebugParam(nameView.getText().toString(), s.toString());
        } else {
            // A null Editable is passed on as a null value for the parameter.
            NotificationFactory.setDebugParam(nameView.getText().toString(), null);
        }
    }
}
