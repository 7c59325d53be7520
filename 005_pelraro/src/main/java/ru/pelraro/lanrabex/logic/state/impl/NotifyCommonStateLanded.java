/*
 * Handles the bus messages common to states where a message's landing screen is on view. Dismiss,
 * button, open, close, render-failure, URL-click and data-request messages are turned into tracked
 * events, action runs and the next state. Subclasses supply the landing map, keyed by activity id,
 * through getLandings. processActions, handleLanding and openMainActivity are inherited from
 * NotifyCommonState. Before each tracked event, payloadId is back-filled from metadata when
 * missing.
 */
package ru.pelraro.lanrabex.logic.state.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.NotifyMessageHandler;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public abstract class NotifyCommonStateLanded extends NotifyCommonState {

    /**
     * This context is used to start the ACTION_VIEW intent in openUrl.
     */
    private final Context context;
    /**
     * The same lazy is also handed to the superclass. It is kept here for the tracking calls in
     * this class.
     */
    private final Lazy<EventManager> eventManager;

    public NotifyCommonStateLanded(final NotifyLogicStateEnum state,
                                   final NotifyLogicData logicData,
                                   final Lazy<MessageBus> messageBus,
                                   final Lazy<EventManager> eventManager,
                                   final ActionExecutor actionExecutor,
                                   final NotifyRequestFactory requestFactory,
                                   final Context context,
                                   final Lazy<NotifyApiSettings> apiSettings,
                                   final Lazy<NetworkManager> networkManager) {
        super(state, logicData, messageBus, eventManager, actionExecutor, requestFactory, context, apiSettings, networkManager);
        this.eventManager = eventManager;
        this.context = context;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleBusMessage(@NonNull final BusMessageType msgType,
                                                 @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {

        FileLog.v("NotifyCommonStateLanded", "handle msg %s (data = %s)", msgType, message);
        switch (msgType) {
            // A dismiss always ends in COMPLETED, even when the activity id is missing or unknown,
            // unless a landing with a null type raises IllegalContentException first.
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                final Bundle params = MessageBusUtils.getArg(message, Bundle.class);
                final String activityId = params.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null) {
                        if (landing.type == null) {
                            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                        }
                        if (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                            // Inside this branch the type is already ACTIVITY, so the activity is
                            // obtained through requireValue.
                            final NotifyGcmMessage.Notification.Landing.Activity activity =
                                    (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) ?
                                            NotifyGcmMessage.requireValue(landing.activity, "Activity") : landing.activity;
                            // track act close
                            final EventManager manager = eventManager.get();
                            // The close is tracked before the dismiss actions run, so the event is
                            // recorded even if action processing throws. Dismiss actions default
                            // to NotifyGcmMessage.defaultActions() when none are set.
                            final Map<String, String> props = getEventProps();
                            final NotifyGcmMessage gcmMessage = logicData.getMessage();
                            if (gcmMessage.payloadId == null && gcmMessage.metadata != null) {
                                gcmMessage.payloadId = gcmMessage.metadata.toString();
                            }
                            manager.collectEvent("NotifyMessageDismissed", "ActivityClose", props, gcmMessage.payloadId, getSyncPriority());
                            // проходимся по экшенам которые надо выполнить при дисмиссе
                            processActions(activity.dismiss_actions == null ? NotifyGcmMessage.defaultActions() : activity.dismiss_actions);
                            // лендинг, заданный для дисмисса
                            final NotifyGcmMessage.Notification.Landing landingProcess =
                                    NotifyGcmMessage.Notification.findLandingRaw(activity.dismiss_landing, getLandings());
                            // The landing chosen for the dismiss matters only when it is
                            // OPEN_MAIN, which opens the main activity. Any other non-null type
                            // adds no step beyond the actions.
                            if (landingProcess.type == null) {
                                throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                            }
                            if (NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN.equals(landingProcess.type)) {
                                openMainActivity();
                            }
                        }
                    }
                }
                return NotifyLogicStateEnum.COMPLETED;
            }
            // A button press returns whatever handleLanding yields for the button's landing. It
            // returns null when the id is empty, the landing is unknown or not ACTIVITY, or the
            // index is out of range.
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                final Bundle params = MessageBusUtils.getArg(message, Bundle.class);
                final String activityId = params.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null) {
                        if (landing.type == null) {
                            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                        }
                        if (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                            final NotifyGcmMessage.Notification.Landing.Activity activity =
                                    (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) ?
                                            NotifyGcmMessage.requireValue(landing.activity, "Activity") : landing.activity;

                            // The default of -1 makes a missing button_index fail the range check.
                            // With two buttons, for example, only 0 and 1 pass, and 2 falls
                            // through to null.
                            final int buttonIndex = params.getInt("button_index", -1);
                            if (buttonIndex >= 0 && buttonIndex < (activity.buttons == null ? NotifyGcmMessage.defaultButtons() : activity.buttons).length) {
                                final NotifyGcmMessage.Notification.Button button = (activity.buttons == null ? NotifyGcmMessage.defaultButtons() : activity.buttons)[buttonIndex];
                                final Map<String, NotifyGcmMessage.Notification.Landing> landings = getLandings();
                                final NotifyGcmMessage.Notification.Landing landingProcess =
                                        NotifyGcmMessage.Notification.findLandingRaw(button.landing, landings);
                                NotifyGcmMessage.checkValue(button.landing, "Landing");
                                // The landing is resolved and handled before the button's actions
                                // are considered.
                                final NotifyLogicStateEnum nextState = handleLanding(landingProcess);

                                // если все ок, то проходимся по экшенам которые надо выполнить по нажатию на кнопку
                                if (nextState != null) {
                                    // Button actions run only when handleLanding returns a state.
                                    // A null result skips them and is returned unchanged.
                                    processActions(button.actions == null ? NotifyGcmMessage.defaultActions() : button.actions);
                                }

                                return nextState;
                            }
                        }
                    }
                }
                return null;
            }
            // Opening a landing only runs its open_actions, or the defaults when none are set. It
            // never changes state, so this path always returns null.
            case NOTIFY_MANAGER_OPEN_ACTION:
                final Bundle params = MessageBusUtils.getArg(message, Bundle.class);
                final String activityId = params.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null) {
                        if (landing.type == null) {
                            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                        }
                        if (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                            final NotifyGcmMessage.Notification.Landing.Activity activity =
                                    (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) ?
                                            NotifyGcmMessage.requireValue(landing.activity, "Activity") : landing.activity;
                            processActions(activity.open_actions == null ? NotifyGcmMessage.defaultActions() : activity.open_actions);
                        }
                    }
                }
                return null;

            case NOTIFY_MANAGER_LANDING_CLOSED:
                // Delegates to onLandingHidden, so subclasses can choose the state that follows a
                // closed landing.
                return onLandingHidden();

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
                // A render failure is tracked as LandingRenderError and finishes the message with
                // COMPLETED.
                final EventManager manager = eventManager.get();
                final Map<String, String> props = getEventProps();
                final NotifyGcmMessage gcmMessage = logicData.getMessage();
                if (gcmMessage.payloadId == null && gcmMessage.metadata != null) {
                    gcmMessage.payloadId = gcmMessage.metadata.toString();
                }
                manager.collectEvent("NotifyMessageErrorType", "LandingRenderError", props, gcmMessage.payloadId, getSyncPriority());
                return NotifyLogicStateEnum.COMPLETED;

            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                MessageBusUtils.getArg(message, Bundle.class, 0);
                // The URL is read from argument index 1 of the bus message.
                final String parsedUrl = MessageBusUtils.getArg(message, String.class, 1);
                return openUrl(parsedUrl);

            case NOTIFY_MANAGER_REQUEST_DATA:
                // The handler arrives as argument 1 and receives the current message with a null
                // second argument. The case then breaks out and the method returns null.
                final NotifyMessageHandler handler = MessageBusUtils.getArg(message, NotifyMessageHandler.class, 1);
                handler.handleMessage(logicData.getMessage(), null);
                break;

        }
        // Message types not listed above reach here and leave the state unchanged by returning
        // null.
        return null;
    }

    /**
     * The map is keyed by activity id. The dismiss, button and open paths look it up, and
     * findLandingRaw resolves dismiss and button landings against it.
     */
    protected abstract Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException;

    /**
     * By default a hidden landing is tracked as ActivityHide and the message completes. Overrides
     * may return a different state.
     */
    protected NotifyLogicStateEnum onLandingHidden() {
        // трекаем хайд лендинга
        final EventManager manager = eventManager.get();
        final Map<String, String> props = getEventProps();
        final NotifyGcmMessage gcmMessage = logicData.getMessage();
        if (gcmMessage.payloadId == null && gcmMessage.metadata != null) {
            gcmMessage.payloadId = gcmMessage.metadata.toString();
        }
        manager.collectEvent("NotifyMessageDismissed", "ActivityHide", props, gcmMessage.payloadId, getSyncPriority());
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Both success and failure end in COMPLETED. The URL itself is used as the event label, so
     * each link is tracked separately.
     */
    private NotifyLogicStateEnum openUrl(@NonNull final String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity launch from a non-activity Context.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity in the
            // task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            final EventManager manager = eventManager.get();
            final Map<String, String> props = getEventProps();
            final NotifyGcmMessage gcmMessage = logicData.getMessage();
            if (gcmMessage.payloadId == null && gcmMessage.metadata != null) {
                gcmMessage.payloadId = gcmMessage.metadata.toString();
            }
            // The click is tracked only after startActivity returns without throwing.
            manager.collectEvent("NotifyMessageContentUrlClicked", url, props, gcmMessage.payloadId, getSyncPriority());
        } catch (Throwable t) {
            // Catching Throwable means any failure, such as no app handling the URI or a parse
            // problem, is recorded as NotifyMessageContentUrlError, not propagated.
            FileLog.e("NotifyCommonStateLanded", "Failed to open web link", t);
            final EventManager manager = eventManager.get();
            final Map<String, String> props = getEventProps();
            final NotifyGcmMessage gcmMessage = logicData.getMessage();
            if (gcmMessage.payloadId == null && gcmMessage.metadata != null) {
                gcmMessage.payloadId = gcmMessage.metadata.toString();
            }
            manager.collectEvent("NotifyMessageContentUrlError", url, props, gcmMessage.payloadId, getSyncPriority());
        }
        return NotifyLogicStateEnum.COMPLETED;
    }
}
