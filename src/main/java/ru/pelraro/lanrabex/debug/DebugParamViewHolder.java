/*
 * Binds one row of a debug parameter list, made of a name label and an editable value box. Text
 * typed into the box is saved through NotificationFactory.setDebugParam under the shown name.
 * setValue raises the settingValue flag so that rebinding neither saves the text nor moves focus.
 * A click on the box of a row whose name contains "_time" hands the EditText to the
 * EditClickListener, which may fill it in.
 */
package ru.pelraro.lanrabex.debug;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.lanrabex.api.NotificationFactory;

class DebugParamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TextWatcher
{
    private final EditText valueEdit;
    private final TextView nameView;
    /**
     * True only while setValue runs; the TextWatcher callbacks fire inside setText, so this flag
     * is how they tell rebinding apart from user input.
     */
    private boolean settingValue;

    /**
     * Receives the value box of a "_time" row; whatever the implementer writes into it goes
     * through afterTextChanged and is saved like typed text.
     */
    interface EditClickListener
    {
        void onEditClick(@NonNull EditText editText);
    }
    private final EditClickListener listener;

    public DebugParamViewHolder(@NonNull View itemView, EditClickListener listener)
    {
        super(itemView);
        valueEdit = itemView.findViewById(R.id.value);
        nameView = itemView.findViewById(R.id.name);
        this.listener = listener;
        valueEdit.setOnClickListener(this);
        // Registered once per holder; text set by setValue during rebinding is not written back.
        valueEdit.addTextChangedListener(this);
    }

    public void setName(String name)
    {
        nameView.setText(name);
    }

    public void setValue(String value)
    {
        // The flag must be set before setText and cleared after it, or the rebound value would be
        // saved again and would request focus.
        settingValue = true;
        valueEdit.setText(value);
        settingValue = false;
    }

    @Override
    public void onClick(final View v)
    {
        // The name is read from the row on each click, so a rebound holder matches on its current
        // name, for example "fire_time" but not "fire".
        final TextView textView = itemView.findViewById(R.id.name);
        final EditText editText = (EditText) v;
        if (textView.getText().toString().contains("_time") && listener != null)
        {
            listener.onEditClick(editText);
        }
    }


    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
    {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        if (!settingValue)
        {
            // Only real edits pull focus to the box.
            valueEdit.requestFocus();
        }
    }

    /**
     * Every change, except one made by setValue, is saved under the name the row currently
     * shows.
     */
    @Override
    public void afterTextChanged(final Editable s)
    {
        if (settingValue)
        {
            return;
        }
        // A null Editable stores null for the name rather than an empty string.
        if(s != null) {
            NotificationFactory.setDebugParam(nameView.getText().toString(), s.toString());
        } else {
            NotificationFactory.setDebugParam(nameView.getText().toString(), null);
        }
    }
}
