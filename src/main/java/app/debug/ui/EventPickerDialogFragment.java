/*
 * Shows a list of event names gathered by reflection from the String-valued public fields of
 * NotifyEvents. After one is picked, a second dialog asks for a value and fires that event through
 * NotificationFactory. The names are collected once in the constructor and shared by the list
 * dialog and the click handler, whose index points into that same array. A blank value fires the
 * event with no value, any other text is sent as its value, and a toast confirms either case.
 */
package app.debug.ui;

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

public class EventPickerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private final String[] events;

    public EventPickerDialogFragment() {
        events = collectEventNames();
    }

    /**
     * getFields returns only public fields, including inherited ones, and its order is not
     * guaranteed; only fields whose value is a String are kept.
     */
    private static String[] collectEventNames() {
        List<String> eventsList = new ArrayList<>();
        for (Field f : NotifyEvents.class.getFields()) {
            try {
                f.setAccessible(true);
                Object obj = f.get(null);
                if (obj instanceof String) {
                    eventsList.add(((String) obj));
                }

            } catch (IllegalAccessException e) {
                // A field that cannot be read is left out, and the loop goes on with the next one.
                e.printStackTrace();
            }

        }
        // An empty list yields an empty array, which gives a dialog with no items.
        String[] array = new String[eventsList.size()];
        return eventsList.toArray(array);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose event")
                .setItems(events, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // which is a position in the same array passed to setItems, so it indexes events directly.
        final String eventName = events[which];
        // Read now, while the fragment is attached, and captured for the OK handler that runs
        // after this dialog has closed.
        final Context appContext = getContext();

        final EditText input = new EditText(getActivity());
        input.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(getActivity())
                .setView(input)
                .setTitle("Enter value for event")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        // A blank field sends the event with no value through the one-argument
                        // collectEvent; the toast text is formatted with Locale.US.
                        if (TextUtils.isEmpty(value)) {
                            NotificationFactory.get(appContext).collectEvent(eventName);
                            Toast.makeText(appContext, String.format(Locale.US, "Fire event %s", eventName), Toast.LENGTH_LONG).show();
                        } else {
                            NotificationFactory.get(appContext).collectEvent(eventName, value);
                            Toast.makeText(appContext, String.format(Locale.US, "Fire event %s(%s)", eventName, value), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .create()
                .show();
    }
}
