/*
 * Tracks which trigger events of an in-app message have fired, and binds that progress to the
 * first session that reports one. onNewEvent marks a matching event as fired and re-sorts the
 * list. The read methods depend on that ordering: unfired events come first and fired ones last.
 * The time of the first fired event is cached until the next change.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyEventsHandlerData implements Gsonable {
    /**
     * Starts in the message's trigger order and is re-sorted after each fired event.
     */
    public final List<NotifyInAppLogicEventData> orderedEvents = new ArrayList<>();
    public String messageId;
    public String sessionId;
    /**
     * Null means the value still has to be computed. It is recomputed lazily and cleared by
     * onNewEvent.
     */
    public Long firstEventFiredTime = null;

    // for json
    private NotifyEventsHandlerData() {
    }

    public NotifyEventsHandlerData(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        for (NotifyGcmMessage.InApp.TriggerEvent event : message.getInapp().getTriggerEvents()) {
            orderedEvents.add(new NotifyInAppLogicEventData(event));
        }

        this.messageId = message.getMessageId();
    }

    @NonNull
    public List<NotifyInAppLogicEventData> getEvents() {
        return orderedEvents;
    }

    public boolean onNewEvent(@NonNull String name, @Nullable String value, @Nullable Long firedTime,
                              @Nullable final String sessionId) throws WrongSessionException {
        // A null session skips the check. The first non-null session is stored, and any later
        // different one throws. Example: after "s1", passing "s2" throws WrongSessionException.
        if (sessionId != null) {
            if (this.sessionId == null) {
                this.sessionId = sessionId;
            } else if (!TextUtils.equals(this.sessionId, sessionId)) {
                throw new WrongSessionException();
            }
        }

        int index = -1;
        for (int i = 0; i < orderedEvents.size(); i++) {
            final NotifyInAppLogicEventData event = orderedEvents.get(i);

            if (event.getName() == null) {
                continue;
            }

            if (event.getName().equals(name)) {
                // A null or empty value matches any event with that name; otherwise the values
                // must be equal. Example: ("click","sell") does not match ("click","buy"), so the
                // loop keeps searching.
                if (!TextUtils.isEmpty(value) && (event.getValue() == null || !event.getValue().equals(value))) {
                    continue;
                }
                index = i;
                break;
            }
        }

        if (index < 0) {
            FileLog.d("NotifyEventsHandlerData", "Not find event %s for %s", name, messageId);
            return false;
        }

        // The matched entry is replaced by a copy carrying the fired time. The current clock is
        // used when no time is given.
        NotifyInAppLogicEventData event = orderedEvents.remove(index);
        firedTime = firedTime == null ? System.currentTimeMillis() : firedTime;
        event = new NotifyInAppLogicEventData(event, firedTime);
        orderedEvents.add(event);

        FileLog.d("NotifyEventsHandlerData", "Find event %s for %s. All Event Fired: %s, Contains fired event: %s",
                name, messageId, isAllEventFired(), containsFiredEvents());

        // sort events and reset cache
        Collections.sort(orderedEvents);
        // The sort may move the fired event, so the cached first time is no longer valid.
        firstEventFiredTime = null;

        return true;
    }

    /**
     * Returns the time of the first fired event in sorted order, or 0 if none has fired.
     */
    public long getFirstEventFiredTime() {
        if (firstEventFiredTime == null) {
            firstEventFiredTime = 0L;
            for (NotifyInAppLogicEventData event : orderedEvents) {
                if (event.getFiredTime() == null) {
                    continue;
                }

                firstEventFiredTime = event.getFiredTime();
                break;
            }
        }
        return firstEventFiredTime;
    }

    /**
     * Returns 0 when the list is empty or when the last event has not fired.
     */
    public long getLastEventFiredTime() {
        if (orderedEvents.size() == 0) {
            return 0L;
        }

        final NotifyInAppLogicEventData event = orderedEvents.get(orderedEvents.size() - 1);
        return event.getFiredTime() == null ? 0L : event.getFiredTime();
    }

    /**
     * Since unfired events sort first, a fired head means every event has fired. An empty list
     * counts as all fired.
     */
    public boolean isAllEventFired() {
        if (orderedEvents.size() == 0) {
            return true;
        }

        return orderedEvents.get(0).getFiredTime() != null;
    }

    /**
     * Walks back from the end and stops at the first unfired event, so the result is in reverse
     * sorted order.
     */
    @NonNull
    public List<NotifyInAppLogicEventData> getFiredEvents() {
        final List<NotifyInAppLogicEventData> result = new ArrayList<>();
        for (int i = orderedEvents.size() - 1; i >= 0; i--) {
            final NotifyInAppLogicEventData event = orderedEvents.get(i);
            if (event.getFiredTime() == null) {
                return result;
            }
            result.add(event);
        }

        return result;
    }

    /**
     * Because fired events sort last, checking the last element is enough.
     */
    public boolean containsFiredEvents() {
        if (orderedEvents.size() == 0) {
            return false;
        }

        return orderedEvents.get(orderedEvents.size() - 1).getFiredTime() != null;
    }

    @NonNull
    @Override
    public String toString() {
        return Arrays.toString(orderedEvents.toArray());
    }

    public static final class WrongSessionException extends Exception {
    }
}
