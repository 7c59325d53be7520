/*
 * Lets a tester fire a notification event by hand. The first dialog lists every String value held
 * in the public fields of NotifyEvents, found by reflection. Picking one opens a second dialog
 * with a text field. Its OK button sends the event to NotificationFactory, with or without the
 * entered value, and then shows a toast.
 */
package ru.pelraro.lanrabex.debug.inapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.NotifyEvents;

public class EventDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "EventsDebugDialog";

    /**
     * Built once, when the fragment instance is constructed; onClick indexes into this same array,
     * so the list shown and the event picked line up.
     */
    private final String[] events = getEvents();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose event").setItems(events, this);
        return builder.create();
    }

    /**
     * Reads each public field of NotifyEvents with a null receiver and keeps only String values;
     * fields that throw IllegalAccessException are logged and skipped, so the result can be
     * shorter than the field count.
     */
    private static String[] getEvents() {
        List<String> events = new ArrayList<>();

        Field[] fields = NotifyEvents.class.getFields();
        for (Field f : fields) {
            Object res = null;
            try {
                f.setAccessible(true);
                res = f.get(null);
                if (res instanceof String) {
                    events.add((String) res);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return events.toArray(new String[0]);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped position in the item list built from events.
        final String name = events[which];

        // The OK callback uses the context and the event name captured here, when the item was
        // picked.
        final Context context = getContext();
        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(input)
                .setTitle("Enter value for event")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        // An empty field fires the event with no value; any other text, such as
                        // "5", is sent as the value and echoed in the toast as "Fire event
                        // <name>(5)".
                        if (TextUtils.isEmpty(value)) {
                            NotificationFactory.get(context).collectEvent(name);
                            Toast.makeText(context, String.format(Locale.US, "Fire event %s", name), Toast.LENGTH_LONG).show();
                        } else {
                            NotificationFactory.get(context).collectEvent(name, value);
                            Toast.makeText(context, String.format(Locale.US, "Fire event %s(%s)", name, value), Toast.LENGTH_LONG).show();
                        }
                    }
                }).create().show();
    }
}
