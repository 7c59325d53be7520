/*
 * Landed state for in-app messages. On entry it checks that the app is in foreground, checks that
 * the stored message is an in-app message with a landing alias and a landing map, and opens the
 * landing screen for the entry the alias names. Bus messages go through the common landed handling
 * of the parent class, and its COMPLETED result is mapped back to the waiting state. getLandings
 * is overridden to supply the in-app landing map. Both the opening event and the failure event use
 * the metadata string cached on the message.
 */
package ru.pelraro.lanrabex.logic.state.inapp;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.impl.NotifyCommonStateLanded;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * InApp notification logic landed point.
 * HandleStateChange() opens the landing activity while the app is in foreground,
 * otherwise gives {@link NotifyLogicStateEnum#WAITING_FOR_CONTENT_AND_EVENT}
 */

public final class LandedInAppState extends NotifyCommonStateLanded {

    /**
     * Read on each entry to decide between opening the landing screen and going back to waiting.
     */
    private final Lazy<AppStateTracker> appStateTracker;
    /**
     * Used as the source context for starting the landing activity.
     */
    private final Context context;
    /**
     * Kept here as well as passed to the parent, for logging the landing-opened and error events.
     */
    private final Lazy<EventManager> eventManager;

    public LandedInAppState(@NonNull NotifyLogicData logicData,
                            @NonNull Context context,
                            @NonNull Lazy<MessageBus> messageBus,
                            @NonNull Lazy<AppStateTracker> appStateTracker,
                            @NonNull Lazy<EventManager> eventManager,
                            @NonNull ActionExecutor actionExecutor,
                            @NonNull NotifyRequestFactory requestFactory,
                            @NonNull Lazy<NotifyApiSettings> settings,
                            @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, logicData, messageBus, eventManager, actionExecutor, requestFactory, context, settings, networkManager);
        this.context = context;
        this.appStateTracker = appStateTracker;
        this.eventManager = eventManager;
    }

    @Override
    public final @NonNull
    NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // A message that lands while the app is in background opens nothing and returns to
        // waiting, where the foreground check is made again.
        if (!appStateTracker.get().getStateTracker().isForeground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }
        NotifyGcmMessage message = logicData.getMessage();
        // Only INAPP messages carry an inapp section; any other type is rejected with
        // IllegalContentException.
        if (message.type != NotifyGcmMessage.MessageType.INAPP) {
            throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + message.type);
        }
        NotifyGcmMessage.InApp inApp = message.inapp;
        if (inApp == null) {
            FileLog.e("NotifyGcmMessage", "InApp must be set");
            throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
        }
        // The alias selects which landing map entry is opened and is also passed to the activity
        // as activity_id.
        String alias = NotifyGcmMessage.requireNonEmpty(inApp.inapp_landing, "InAppLanding");
        NotifyGcmMessage landingMessage = logicData.getMessage();
        if (landingMessage.type != NotifyGcmMessage.MessageType.INAPP) {
            throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + landingMessage.type);
        }
        NotifyGcmMessage.InApp landingInApp = landingMessage.inapp;
        if (landingInApp == null) {
            FileLog.e("NotifyGcmMessage", "InApp must be set");
            throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
        }
        final Map<String, NotifyGcmMessage.Notification.Landing> landings = NotifyGcmMessage.requireValue(landingInApp.landing, "InAppLandingMap");
        // An alias with no entry in the map ends the message as COMPLETED without opening
        // anything.
        NotifyGcmMessage.Notification.Landing landing = landings.get(alias);
        if (landing != null) {
            // startLandingActivity gives LANDED when the screen was started and COMPLETED when
            // anything in it failed.
            return startLandingActivity(landing, alias);
        } else {
            return NotifyLogicStateEnum.COMPLETED;
        }
    }

    @Override
    public final @Nullable
    NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType messageType, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        // The parent decides first; its result is then adjusted for in-app messages.
        NotifyLogicStateEnum nextState = super.handleBusMessage(messageType, message);
        if (nextState == NotifyLogicStateEnum.COMPLETED) {
            // COMPLETED from the parent becomes waiting, so the in-app message goes back to
            // waiting for its trigger events instead of finishing.
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        } else if (nextState != null) {
            return nextState;
        } else {
            // A null result, meaning the parent made no decision, keeps the state at LANDED.
            return NotifyLogicStateEnum.LANDED;
        }
    }

    /**
     * Gives the inapp landing map after the same type and null checks as on entry; throws
     * IllegalContentException for a non-INAPP message or a missing section.
     */
    @Override
    public final Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        NotifyGcmMessage message = logicData.getMessage();
        if (message.type != NotifyGcmMessage.MessageType.INAPP) {
            throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + message.type);
        }
        NotifyGcmMessage.InApp inApp = message.inapp;
        if (inApp == null) {
            FileLog.e("NotifyGcmMessage", "InApp must be set");
            throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
        }
        return NotifyGcmMessage.requireValue(inApp.landing, "InAppLandingMap");
    }

    /**
     * Private methods
     */

    private NotifyLogicStateEnum startLandingActivity(@NonNull NotifyGcmMessage.Notification.Landing landing,
                                                      @NonNull String activityId) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity;
            // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing instance of the landing
            // screen.
            Intent intent = new Intent(context, NewImageAndTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The activity receives the logic data key and the alias as extras.
            intent.putExtra("notification_id", logicData.getKey());
            intent.putExtra("activity_id", activityId);
            context.startActivity(intent);
            EventManager manager = eventManager.get();
            // This check runs after the activity was started, so a landing without a type still
            // shows the screen but goes through the catch below and ends as COMPLETED.
            if (landing.type == null) {
                throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
            }
            NotifyGcmMessage message = logicData.getMessage();
            // the metadata string is built lazily and cached on the message
            if (message.metadataString == null && message.metadata != null) {
                message.metadataString = message.metadata.toString();
            }
            // The opening event uses the landing type, the parent's event properties and its sync
            // priority.
            manager.collectEvent("NotifyMessageLandingOpened", landing.type, getEventProps(), message.metadataString, getSyncPriority());
        } catch (Throwable e) {
            FileLog.e("NotifyInAppStateLanded", "Failed to start activity", e);
            EventManager manager = eventManager.get();
            NotifyGcmMessage message = logicData.getMessage();
            if (message.metadataString == null && message.metadata != null) {
                message.metadataString = message.metadata.toString();
            }
            manager.collectEvent("NotifyMessageErrorType", "ActivityError", getEventProps(), message.metadataString, getSyncPriority());
            return NotifyLogicStateEnum.COMPLETED;
        }
        return NotifyLogicStateEnum.LANDED;
    }
}
