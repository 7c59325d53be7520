/*
 * A stored in-app record that adds events-handler and fire-handler state to the base message and
 * processing state.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyInAppLogicData extends NotifyLogicData {
    public NotifyEventsHandlerData notifyEventsHandlerData;
    public NotifyFireHandlerData notifyFireHandlerData;

    /**
     * The private constructor leaves the message and both handler fields null.
     */
    private NotifyInAppLogicData() {
    }

    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    @Override
    public String getKey() {
        // Uses the same key rule as the base class: message id for in-app, push id otherwise.
        return message.type == NotifyGcmMessage.MessageType.INAPP ?
                message.getMessageId() :
                message.getPushId();
    }
}
