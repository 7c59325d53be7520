package ru.pelraro.lanrabex.inapp.cache;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.logic.events.TriggerEvent;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.Gsonable;

public final class InAppBatch implements Gsonable {

    public Long timestamp = null;
    public List<TriggerEvent> items = new ArrayList<>();
    public String key, id;

    /**
     * Used only by deserialization, which then fills in the public fields.
     */
    private InAppBatch() {}

    // timestamp of the first event that has been fired, 0 if there is none
    public final long getTimestamp() {
        // The result is cached once an event has fired. While none has, 0 is returned and the
        // events are looked up again on the next call.
        if (this.timestamp == null || this.timestamp == 0L) {
            this.timestamp = 0L;
            for (TriggerEvent event : this.items) {
                if (event.firedAt != null) {
                    this.timestamp = event.firedAt;
                    break;
                }
            }
        }
        return this.timestamp;
    }

    public InAppBatch(NotifyGcmMessage message) {
        // A null event list is replaced on the caller's message itself, not on a copy.
        if (message.trigger.events == null) {
            message.trigger.events = Collections.emptyList();
        }
        for (NotifyGcmMessage.Trigger.TriggerEvent event :  message.trigger.events) {
            this.items.add(new TriggerEvent(event));
        }
        // Keyed by push id. `id` is never set by this constructor.
        this.key = message.getPushId();
    }

    @Override
    @NonNull
    public final String toString() {
        return Arrays.toString(this.items.toArray());
    }

    public static final class EmptyException extends Exception {
    }
}
