/*
 * Landed state for an in-app message: on entry it opens the landing screen for the trigger's
 * landing id and records an opened event, or returns to waiting if no app session is active. Bus
 * messages go first to the shared landed logic in the superclass. A COMPLETED result from there is
 * turned into WAITING_FOR_CONTENT_AND_EVENT, any other non-null stage passes through, and null
 * keeps the state at LANDED. Any failure while opening the screen is logged, reported as an
 * ActivityError event, and ends the state as COMPLETED.
 */
package ru.pelraro.lanrabex.inapp.state;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.landing.state.CommonStateLanded;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class InAppStateLanded extends CommonStateLanded {
    /**
     * Kept here as well as in the superclass; in this class it is used only to start the landing
     * activity.
     */
    private Context context2 = null;
    private Lazy<EventManager> eventManagerLazy = null;
    private Lazy<AppSessionProvider> configLazy = null;

    public InAppStateLanded(InAppObject inAppCachedObject, Context context, Lazy<MessageBus> messageBusLazy,
                     Lazy<AppSessionProvider> configLazy, Lazy<EventManager> eventManagerLazy, ActionExecutor actionExecutor,
                     RequestFactory requestFactory, Lazy<SettingsPlugin> settingsLazy) {
        super(NotifyStage.LANDED, inAppCachedObject, messageBusLazy, eventManagerLazy, actionExecutor, requestFactory, settingsLazy, context);
        this.context2 = context;
        this.configLazy = configLazy;
        this.eventManagerLazy = eventManagerLazy;
    }

    @Override
    public final NotifyStage currentState() {
        // With no active session, nothing is opened and the message goes back to waiting instead
        // of landing.
        if (!configLazy.get().getSession().active) {
            return NotifyStage.WAITING_FOR_CONTENT_AND_EVENT;
        }

        // The landing id from the trigger selects one entry of the landing map, and the stage that
        // openActivity returns becomes the stage this state reports.
        String landingId = NotifyGcmMessage.requireString(this.content.getMessage().trigger.landingId, "InAppLanding");
        return openActivity(NotifyGcmMessage.requireObject(this.content.getMessage().trigger.landingMap, "InAppLandingMap").get(landingId), landingId);
    }

    @Nullable
    @Override
    public final NotifyStage handleMessage(@NonNull BusMessageType messageType, @NonNull Message message) {
        // The superclass gets the first chance at every message; this method only remaps what it
        // returns.
        final NotifyStage newState = super.handleMessage(messageType, message);
        if (newState == NotifyStage.COMPLETED) {
            // COMPLETED is never reported from here; the message returns to waiting for its
            // trigger again.
            return NotifyStage.WAITING_FOR_CONTENT_AND_EVENT;
        }

        if (newState != null) {
            return newState;
        }

        // A null result from the superclass means no change, so the state stays LANDED.
        return NotifyStage.LANDED;
    }

    @Override
    public final Map<String, NotifyGcmMessage.Settings.Landing> getLandings() {
        // This is the same trigger landing map that currentState looks the landing id up in.
        return NotifyGcmMessage.requireObject(this.content.getMessage().trigger.landingMap, "InAppLandingMap");
    }

    private NotifyStage openActivity(@NonNull final NotifyGcmMessage.Settings.Landing landing, @NonNull final String activityId) {

        try {
            Intent startActivityIntent = new Intent(this.context2, NewImageAndTextActivity.class);
            // NEW_TASK is required when startActivity is called from a context that is not an
            // Activity; CLEAR_TOP makes an existing instance of the screen come to the top instead
            // of stacking another above it.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity receives the message key and the landing id under these extra names.
            startActivityIntent.putExtra("notification_id", this.content.getKey());
            startActivityIntent.putExtra("activity_id", activityId);
            this.context2.startActivity(startActivityIntent);

            EventManager eventManager = this.eventManagerLazy.get();
            // A landing without a type is rejected here; the exception is caught below and
            // reported as an ActivityError.
            if (landing.type == null) {
                throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
            }
            NotifyGcmMessage.Settings.Landing.Type landingType = landing.type;
            NotifyGcmMessage notifyMessage = this.content.getMessage();
            // message id string is built lazily from its raw value
            if (notifyMessage.messageId == null && notifyMessage.rawMessageId != null) {
                notifyMessage.messageId = notifyMessage.rawMessageId.toString();
            }
            // The opened event carries the landing type, the message id built above, and this
            // state's priority.
            eventManager.collectEvent("NotifyMessageLandingOpened", landingType, notifyMessage.messageId, this.getPriority());
        } catch (Throwable ex) {
            FileLog.e("NotifyInAppStateLanded", "Failed to start activity", ex);
            EventManager eventManager = this.eventManagerLazy.get();
            NotifyGcmMessage notifyMessage = this.content.getMessage();
            // The id is built the same way here because the failure may occur before the try block
            // built it.
            if (notifyMessage.messageId == null && notifyMessage.rawMessageId != null) {
                notifyMessage.messageId = notifyMessage.rawMessageId.toString();
            }
            eventManager.collectEvent("NotifyMessageErrorType", "ActivityError", notifyMessage.messageId, this.getPriority());
            // COMPLETED from here passes through currentState unchanged.
            return NotifyStage.COMPLETED;
        }

        return NotifyStage.LANDED;
    }
}
