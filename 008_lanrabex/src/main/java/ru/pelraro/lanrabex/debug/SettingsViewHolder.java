/*
 * Binds one settings row: a label and an editable value whose every text change is written back
 * through NotificationFactory.setDebugParam under the label's text. Tapping the value of a row
 * whose name contains "_time" hands the EditText to the OnShowShiftDialog listener, so that
 * component can fill it in.
 */
package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

class SettingsViewHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnClickListener {
	private final EditText value;
	private final TextView name;

	private final OnShowShiftDialog listener;

	public SettingsViewHolder(@NonNull View itemView, OnShowShiftDialog listener) {
		super(itemView);

		value = (EditText) itemView.findViewById(R.id.value);
		name = (TextView) itemView.findViewById(R.id.name);

		this.listener = listener;

		value.setOnClickListener(this);
		value.addTextChangedListener(this);
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	/**
	 * setText fires this holder's TextWatcher, so binding a value also writes it as a debug
	 * parameter under the current label text. Call setName first so the write goes to the right
	 * key.
	 */
	public void setValue(String value) {
		this.value.setText(value);
	}

	@Override
	public void onClick(View view) {
		TextView name = (TextView) itemView.findViewById(R.id.name);
		final EditText value = (EditText) view;

		// Only names containing "_time" open the dialog. Other rows are edited as plain text, and
		// a null listener makes the tap do nothing.
		if (name.getText().toString().contains("_time")) {
			if (listener != null) {
				listener.onShowShiftDialog(value);
			}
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
	public void afterTextChanged(Editable editable) {
		if (editable != null) {
			NotificationFactory.setDebugParam(name.getText().toString(), editable.toString());
		} else {
			NotificationFactory.setDebugParam(name.getText().toString(), null);
		}
	}

	interface OnShowShiftDialog {
		void onShowShiftDialog(@NonNull EditText target);
	}
}
