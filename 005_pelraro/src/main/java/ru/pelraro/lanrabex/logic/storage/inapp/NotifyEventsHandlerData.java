/*
 * Tracks trigger events for one in-app message. The constructor turns each trigger event of the
 * message into an ordered event record and stores the message id. getFirstEventFiredTime later
 * reads those records and caches the result. Only INAPP messages are accepted: any other type, or
 * an INAPP message without its inapp payload, raises IllegalContentException.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyEventsHandlerData implements Gsonable {
    public final static class WrongSessionException extends Exception {
    }

    public String sessionId;
    public String messageId;
    public Long firstEventFiredTime = null;
    @NonNull
    public final List<NotifyInAppLogicEventData> orderedEvents = new ArrayList<>();

    private NotifyEventsHandlerData() {
    }

    public NotifyEventsHandlerData(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        if (message.type == NotifyGcmMessage.MessageType.INAPP) {
            NotifyGcmMessage.InApp inApp = message.inapp;
            if (inApp == null) {
                FileLog.e("NotifyGcmMessage", "InApp" + " must be set");
                throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
            }
            // A null trigger list is replaced in the message itself with an empty list, so the
            // loop adds nothing and later readers of inApp see a non-null list.
            if (inApp.trigger_events == null) {
                inApp.trigger_events = Collections.emptyList();
            }
            for (NotifyGcmMessage.InApp.TriggerEvent event : inApp.trigger_events) {
                orderedEvents.add(new NotifyInAppLogicEventData(event));
            }
            // Within this branch the type is always INAPP, so the message id is what gets stored.
            messageId = message.type == NotifyGcmMessage.MessageType.INAPP ?
                    message.getMessageId() :
                    message.getPushId();
        } else {
            throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + message.type);
        }
    }

    /**
     * The value is computed once, with null meaning not yet computed. The first event in list
     * order with a non-null firedTime supplies it; for example, fired times [null, 500, 300] give
     * 500. If no event has fired, 0 is cached, and a cached 0 is not recomputed when an event
     * fires later.
     */
    public final long getFirstEventFiredTime() {
        if (firstEventFiredTime == null) {
            firstEventFiredTime = 0L;
            for (NotifyInAppLogicEventData event : orderedEvents) {
                if (event.firedTime != null) {
                    firstEventFiredTime = event.firedTime;
                    break;
                }
            }
        }

        return firstEventFiredTime;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the events in order, each by its own toString.
        return Arrays.toString(orderedEvents.toArray());
    }
}
