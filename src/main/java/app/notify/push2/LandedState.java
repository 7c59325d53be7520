/*
 * Opens the landing screen of a notification and decides where the logic goes next. init resolves
 * the toast's landing key against the message's landing map, starts NewImageAndTextActivity with
 * the message id and that key, and records an opened event. A missing landing entry or a failed
 * launch ends the logic in COMPLETED. When the landing is hidden, the "notify_keep_activity" flag
 * returns the logic to NOTIFIED; otherwise a dismissal event is recorded and the logic completes.
 * Bus messages go to the inherited handler first, and this state stays LANDED whenever that
 * handler has no answer.
 */
package app.notify.push2;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import app.notify.landing.NotifyLandedState;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

public class LandedState extends NotifyLandedState {

    /**
     * Kept as a field because init needs it to build and start the activity intent.
     */
    public final Context appContext;

    public LandedState(final NotifyLogicData logicData, final Lazy<MessageBus> messageBus, final Lazy<EventManager> eventManager, final ActionExecutor actionExecutor, final NotifyRequestFactory actionFactory, final Context appContext, final Lazy<NotifyApiSettings> apiSettings, final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, logicData, messageBus, eventManager, actionExecutor, actionFactory, appContext, apiSettings, networkManager);
        this.appContext = appContext;
    }

    /**
     * Empty override, so nothing is prepared before the activity is opened.
     */
    @Override
    public void prepareLanding() {
    }

    @Override
    public Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        // Landings are read straight from the message's notification each time, keyed by the id
        // that the toast's landing field names.
        return this.data.getMessage().getNotification().getLanding();
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType busMessageType, @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {
        final NotifyLogicStateEnum handleMessage = super.handleMessage(busMessageType, message);
        // A non-null result from the base handler always wins; null means the base did not pick a
        // state.
        if (handleMessage != null) {
            return handleMessage;
        }
        // Instead of returning null, this state keeps the logic in LANDED for any message the base
        // leaves unhandled.
        return NotifyLogicStateEnum.LANDED;
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum notifyLogicStateEnum) throws NotifyGcmMessage.IllegalContentException {
        // With no previous state the activity is not relaunched, and the logic goes back to
        // NOTIFIED.
        if (notifyLogicStateEnum == null) {
            return NotifyLogicStateEnum.NOTIFIED;
        }
        final String required = NotifyGcmMessage.require(this.data.getMessage().getNotification().getToast().landing, "Landing");
        final NotifyGcmMessage.Notification.Landing landing = this.getLandings().get(required);
        // A landing key with no entry in the map ends the logic rather than opening the activity
        // without a landing.
        if (landing == null) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        try {
            final Intent intent = new Intent(this.appContext, NewImageAndTextActivity.class);
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(335544320);
            intent.putExtra("notification_id", this.data.getMessage().getMessageId());
            intent.putExtra("activity_id", required);
            this.appContext.startActivity(intent);
            // The opened event is sent only after startActivity returns, so a launch that throws
            // records ActivityError instead.
            this.eventManager.get().collectEvent("NotifyMessageLandingOpened", landing.getType(), null, this.data.getMessage().getMetadataString(), this.getEventFlags());
        }
        catch (Throwable t) {
            FileLog.e("NotifyPushStateLanded", "Failed to start activity", t);
            this.eventManager.get().collectEvent("NotifyMessageErrorType", "ActivityError", null, this.data.getMessage().getMetadataString(), this.getEventFlags());
            return NotifyLogicStateEnum.COMPLETED;
        }
        return NotifyLogicStateEnum.LANDED;
    }

    @Override
    public NotifyLogicStateEnum handleLandingHidden() {
        // With the flag on, hiding the landing sends the notification back to NOTIFIED, and no
        // dismissal event is sent.
        if (apiSettings.get().isFeatureEnabled("notify_keep_activity")) {
            return NotifyLogicStateEnum.NOTIFIED;
        }
        this.eventManager.get().collectEvent("NotifyMessageDismissed", "ActivityHide", null, this.data.getMessage().getMetadataString(), this.getEventFlags());
        return NotifyLogicStateEnum.COMPLETED;
    }
}
