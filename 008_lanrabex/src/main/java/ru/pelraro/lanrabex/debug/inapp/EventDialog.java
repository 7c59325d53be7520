/*
 * Lets a user fire a notification event by hand. The constructor collects, by reflection, the
 * String values of the public fields of NotifyEvents, and the first dialog lists them. Choosing
 * one opens a second dialog with a text box. On OK the event is sent through NotificationFactory,
 * with the typed text as its filter when that text is not empty, and a toast confirms what was
 * sent.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.NotifyEvents;

public class EventDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static final String TAG = "EventsDebugDialog";

	private String[] events;

	public EventDialog() {
		super();
		events = EventDialog.getEvents();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

		builder.setTitle("Choose event")
				.setItems(events, this);

		return builder.create();
	}

	private static String[] getEvents() {
		List<String> result = new ArrayList<>();
		// getFields returns public fields only, inherited ones included. They are read with a null
		// instance as static values, and any value that is not a String is left out of the list.
		for (Field field : NotifyEvents.class.getFields()) {
			try {
				field.setAccessible(true);
				Object o = field.get(null);
				if (o instanceof String) {
					result.add((String)o);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result.toArray(new String[0]);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, final int index) {
		// The dialog items were built from this same events array, so the index maps straight back
		// to the event name.
		final String name = events[index];
		// The context and name are held in finals so the inner OK handler can still use them when
		// it runs.
		final Context context = getContext();
		final EditText input = new EditText(getActivity());
		input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		android.support.v7.app.AlertDialog.Builder eventdialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
		eventdialog.setView(input)
				.setTitle("Enter value for event")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						String filter = input.getText().toString();
						// An empty box fires the bare event. Typing "42", for example, calls
						// collectEvent(name, "42") and shows "Fire event <name>(42)".
						if (TextUtils.isEmpty(filter)) {
							NotificationFactory.get(context).collectEvent(name);
							Toast.makeText(context, String.format(Locale.US, "Fire event %s", name), Toast.LENGTH_LONG).show();
						} else {
							NotificationFactory.get(context).collectEvent(name, filter);
							Toast.makeText(context, String.format(Locale.US, "Fire event %s(%s)", name, filter), Toast.LENGTH_LONG).show();
						}
					}
				}).create().show();
	}
}
