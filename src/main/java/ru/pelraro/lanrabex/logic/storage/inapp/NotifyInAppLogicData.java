/*
 * In-app variant of the logic record. It also carries trigger-event progress, fire-timing data and
 * the session the record was built for. Progress can be carried over from an older record for the
 * same message.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

@SuppressWarnings("unused")
public class NotifyInAppLogicData extends NotifyLogicData {
    public NotifyEventsHandlerData notifyEventsHandlerData;
    public NotifyFireHandlerData notifyFireHandlerData;
    @Nullable
    public String lastSessionId = null;

    // for json
    private NotifyInAppLogicData() {
    }

    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    /**
     * Reuses the old record's handler objects, not copies, so progress already made survives a
     * rebuild. The session is always taken from the new argument.
     */
    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message,
                                @Nullable NotifyInAppLogicData oldData,
                                @Nullable String sessionId) {
        this(message);

        this.lastSessionId = sessionId;
        if (oldData != null) {
            this.notifyFireHandlerData = oldData.notifyFireHandlerData;
            this.notifyEventsHandlerData = oldData.notifyEventsHandlerData;
        }
    }

    @Override
    public String getKey() {
        return message.getMessageId();
    }

    /**
     * Creates the fire data on the first call only. Later calls return the existing object and
     * ignore fireDelay.
     */
    public NotifyFireHandlerData obtainFireHandlerData(final int fireDelay) {
        if (notifyFireHandlerData == null) {
            notifyFireHandlerData = new NotifyFireHandlerData(fireDelay);
        }
        return notifyFireHandlerData;
    }
}
