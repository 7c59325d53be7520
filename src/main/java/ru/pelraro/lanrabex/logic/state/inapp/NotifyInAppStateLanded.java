/*
 * Shows an in-app message once it has landed. When the app is in the foreground, init looks up the
 * message's inapp_landing id in the in-app landing map and starts NewImageAndTextActivity with the
 * message key and landing id. It then records a NotifyMessageLandingOpened event and returns
 * LANDED. A background app returns WAITING_FOR_CONTENT_AND_EVENT. A missing landing, or any
 * throwable while starting the activity or recording the event, returns COMPLETED, and the
 * throwable case also records an error event. Later bus messages go to the superclass, with
 * COMPLETED mapped back to waiting and null mapped to LANDED.
 */
package ru.pelraro.lanrabex.logic.state.inapp;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import app.notify.landing.NotifyLandedState;
import ru.pelraro.lanrabex.api.AppStateTracker;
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

public class NotifyInAppStateLanded extends NotifyLandedState {

    @NonNull
    public final Lazy<AppStateTracker> appStateTracker;

    /**
     * Fetched lazily in init, only when an opened or error event is collected.
     */
    @NonNull
    public final Lazy<EventManager> eventManager;

    /**
     * Used both to build the activity intent and to start it.
     */
    @NonNull
    public final Context context;

    public NotifyInAppStateLanded(@NonNull NotifyLogicData logicData,
                                  @NonNull final Context context,
                                  @NonNull Lazy<MessageBus> messageBus,
                                  @NonNull Lazy<AppStateTracker> appStateTracker,
                                  @NonNull final Lazy<EventManager> eventManager,
                                  @NonNull final ActionExecutor executor,
                                  @NonNull final NotifyRequestFactory actionFactory,
                                  @NonNull final Lazy<NotifyApiSettings> apiSettings,
                                  @NonNull final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, logicData, messageBus, eventManager, executor,
                actionFactory, context, apiSettings, networkManager);
        this.context = context;
        this.appStateTracker = appStateTracker;
        this.eventManager = eventManager;
    }

    @Override
    public void prepareLanding() {
    }

    @NonNull
    @Override
    public Map<String, NotifyGcmMessage.Notification.Landing> getLandings()
            throws NotifyGcmMessage.IllegalContentException {
        return data.getMessage().getInapp().getLanding();
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // Nothing is shown while the app is in the background; the message returns to waiting
        // instead.
        if (!appStateTracker.get().getAppState().foreground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }

        // The message must name a non-empty landing id, checked under the label "InAppLanding".
        final String activityId = NotifyGcmMessage.requireNonEmpty(data.getMessage().getInapp().inapp_landing, "InAppLanding");
        final NotifyGcmMessage.Notification.Landing landing = data.getMessage().getInapp().getLanding().get(activityId);

        // An id with no matching landing ends the message without opening anything or recording an
        // event.
        if (landing == null) {
            return NotifyLogicStateEnum.COMPLETED;
        }

        try {
            final Intent intent = new Intent(context, NewImageAndTextActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when this context is not an Activity,
            // and CLEAR_TOP brings an existing instance of the activity forward instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extras carry the message key and landing id, which identify what the activity is
            // opened for.
            intent.putExtra("notification_id", data.getKey());
            intent.putExtra("activity_id", activityId);
            context.startActivity(intent);

            final EventManager manager = eventManager.get();
            // The opened event is recorded only after startActivity has returned without throwing.
            manager.collectEvent("NotifyMessageLandingOpened", landing.getType(),
                    getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());

        } catch (Throwable th) {
            // Any throwable from starting the activity or recording the event is logged, reported
            // as an "ActivityError" event, and ends the message.
            FileLog.e(NotifyInAppStateLanded.class.getSimpleName(), "Failed to start activity", th);
            final EventManager manager = eventManager.get();
            manager.collectEvent("NotifyMessageErrorType", "ActivityError",
                    getEventProperties(), data.getMessage().getMetadataString(), getEventFlags());
            return NotifyLogicStateEnum.COMPLETED;
        }
        return NotifyLogicStateEnum.LANDED;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType messageType,
                                              @NonNull final Message message)
            throws NotifyGcmMessage.IllegalContentException {
        // A COMPLETED result from the superclass returns the in-app to waiting rather than ending
        // it. Other non-null results pass through, and null keeps LANDED.
        final NotifyLogicStateEnum state = super.handleMessage(messageType, message);
        if (state == NotifyLogicStateEnum.COMPLETED) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }

        if (state != null) {
            return state;
        }

        return NotifyLogicStateEnum.LANDED;
    }
}
