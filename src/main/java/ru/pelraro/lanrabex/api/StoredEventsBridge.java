/*
 * Turns the result of a stored-events query into a list of Bundles and passes it to a stored-event
 * listener. A completed query yields one Bundle per event; an error yields null.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public class StoredEventsBridge implements EventsListener {

    public final NotificationApi.StoredEventListener listener;

    public StoredEventsBridge(NotificationApiImpl api, NotificationApi.StoredEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(long id, @NonNull List<Event> events) {
        // Each event becomes one Bundle whose values are all strings. Key, value, count and
        // timestamp are always written; min, max and sum are added only when the event has them,
        // so readers must allow for those keys being absent.
        ArrayList<Bundle> result = new ArrayList<Bundle>((int) id);

        for (Event event : events) {
            Bundle bundle = new Bundle();
            bundle.putString("key", event.getKey());
            bundle.putString("value", event.getValue());
            bundle.putString("count", Integer.toString(event.getCount()));
            if (event.getMinLongValue() != null) {
                bundle.putString("min", Long.toString(event.getMinLongValue()));
            }
            if (event.getMaxLongValue() != null) {
                bundle.putString("max", Long.toString(event.getMaxLongValue()));
            }
            if (event.getSumLongValue() != null) {
                bundle.putString("sum", Long.toString(event.getSumLongValue()));
            }
            bundle.putString("timestamp", Long.toString(event.getTimestamp()));

            result.add(bundle);
        }

        listener.onReceived(result);
    }

    @Override
    public void onError(Exception exception) {
        // A failure reaches the listener as null, not as an empty list, so a listener can tell an
        // error apart from a query that found no events.
        listener.onReceived(null);
    }
}
