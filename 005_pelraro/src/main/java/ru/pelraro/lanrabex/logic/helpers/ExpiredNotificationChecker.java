/*
 * Decides whether a stored push message asks to keep showing its notification after it expires, by
 * reading the show_expired flag in the message's notification payload. isShowExpired reads only
 * the push data held in pushLogicData, and it turns a wrong message type or a missing payload into
 * a logged false rather than an exception.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;

public final class ExpiredNotificationChecker {

    @NonNull
    public final Lazy<NotifyApiSettings> settings;
    @NonNull
    public final Lazy<EventManager> eventManager;
    @NonNull
    public final Lazy<NotificationBarManager> notificationBarManager;
    @NonNull
    public final NotifyPushLogicData pushLogicData;
    @NonNull
    public final NotifyLogicState logicState;

    public ExpiredNotificationChecker(@NonNull NotifyLogicData pushLogicData, @NonNull Lazy<NotifyApiSettings> settings,
                                      @NonNull Lazy<EventManager> eventManager, @NonNull Lazy<NotificationBarManager> notificationBarManager,
                                      @NonNull NotifyLogicState logicState) {
        this.settings = settings;
        this.eventManager = eventManager;
        this.notificationBarManager = notificationBarManager;
        // The constructor accepts the general logic-data type but casts it to the push subtype, so
        // passing any other kind of logic data throws ClassCastException here.
        this.pushLogicData = (NotifyPushLogicData) pushLogicData;
        this.logicState = logicState;
    }

    /**
     * Returns true only when show_expired is exactly 1; a null flag, 0 or any other value gives
     * false.
     */
    public final boolean isShowExpired() {
        try {
            NotifyGcmMessage msg = pushLogicData.getMessage();
            if (msg.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                // This exception is caught at the end of the method, so a message of another type
                // yields false instead of propagating.
                throw new NotifyGcmMessage.IllegalContentException("No notification for type " + msg.type);
            }
            NotifyGcmMessage.Notification notification = msg.notification;
            if (notification == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
            }

            // show_expired is boxed, so it is checked for null before being unboxed for the
            // comparison with 1.
            if (notification.show_expired != null && notification.show_expired == 1) {
                return true;
            } else {
                return false;
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.e("NotifyPushStateBase", e, "Notification %s not contains notification information", pushLogicData.getKey());
            return false;
        }
    }
}
