/*
 * Turns incoming push messages into running notification logics and routes message-bus events to
 * them. A NOTIFICATION message becomes an InAppObject that is first written to key-value storage
 * and then passed to startNotification. startNotification builds a NotifyLogic with its
 * ContentStateStore, registers the image URLs to download, picks the next stage from the saved
 * stage and schedules a timeout alarm. handleMessage sends each event either to one logic looked
 * up by notification id or to every active logic. The in-memory map and the storage are kept in
 * step: entries are added, re-saved on stage changes, and removed on completion, dismissal, reset
 * or init failure.
 */
package ru.pelraro.lanrabex.factory;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationComponent;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.storage.NotifyLogic;
import ru.pelraro.lanrabex.storage.NotifyObjectStorage;
import ru.pelraro.lanrabex.storage.content.ContentState;
import ru.pelraro.lanrabex.storage.content.ContentStateStore;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Acts as a MessageHandler on the bus; handleMessage returns true when the event was handled and
 * false for unknown types, missing ids or ids with no active logic.
 */
public final class NotificationManager implements MessageHandler {

    /**
     * Read only in handleMessage, where debug mode switches bus tracing from NONE to EXTENDED.
     */
    @NonNull
    private final ApplicationModule.ApplicationStartConfig startConfig;
    @NonNull
    public final MessageBus messageBus;
    /**
     * Persisted InAppObjects, keyed by the same notification key as the notifications map, so
     * stages can be restored when startNotification runs again.
     */
    @NonNull
    public final NotifyObjectStorage storage;
    /**
     * Resolved only when startNotification fails, to report a ManagerInitError event.
     */
    @NonNull
    private final Lazy<EventManager> eventManager;
    @NonNull
    private final NotificationComponent subscriptions;
    /**
     * Active logics keyed by InAppObject.getKey(); every per-notification event is looked up here,
     * and a missing key means the event is dropped.
     */
    @NonNull
    public final Map<String, NotifyLogic> notifications = new HashMap<String, NotifyLogic>();

    @Inject
    NotificationManager(@NonNull MessageBus messageBus,
                        @NonNull KeyValueStorage storage,
                        @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                        @NonNull NotificationComponent subscriptions,
                        @NonNull Lazy<EventManager> eventManager) {
        this.messageBus = messageBus;
        this.startConfig = startConfig;
        this.subscriptions = subscriptions;
        // The raw KeyValueStorage is wrapped, so all persistence of notifications goes through
        // NotifyObjectStorage.
        this.storage = new NotifyObjectStorage(storage);
        this.eventManager = eventManager;
    }

    /**
     * Returns the started logic, or null when any exception escapes; in that case the map and
     * storage entries for the key are removed again.
     */
    @Nullable
    public NotifyLogic startNotification(@NonNull InAppObject notification) {
        try {
            ContentStateStore stateStore = new ContentStateStore(notification);
            NotifyLogic logic = new NotifyLogic(notification, stateStore);

            // Inserted before injection and validation so the outer catch can find and remove the
            // entry; an existing logic with the same key is replaced.
            notifications.put(notification.getKey(), logic);

            // Both objects are injected before use, because the logic's settings, eventManager,
            // alarmManager and notificationBarManager are read further down.
            subscriptions.inject(stateStore);
            subscriptions.inject(logic);

            // Register all content of the notification that has to be downloaded
            final NotifyGcmMessage message = logic.notification.getMessage();
            // A validation failure here does not abort start-up: it is reported with the message
            // id and priority, the stage is set to COMPLETED, and execution continues to the stage
            // switch and alarm scheduling. The IllegalArgumentException for an unsupported type is
            // not caught here and reaches the outer catch.
            try {
                if (message.type == null) {
                    throw new NotifyGcmMessage.ValidationException("Type cannot be null!");
                }
                switch (message.type) {
                    case NOTIFICATION: {
                        if (message.type != NotifyGcmMessage.Type.NOTIFICATION) {
                            throw new NotifyGcmMessage.ValidationException("No notification for type " + message.type);
                        }
                        final NotifyGcmMessage.Notification content = message.notification;
                        if (content == null) {
                            FileLog.e("NotifyGcmMessage", "Notification must be set");
                            throw new NotifyGcmMessage.ValidationException("Alias must be set");
                        }

                        final NotifyGcmMessage.Notification.Toast toast =
                                (NotifyGcmMessage.Notification.Toast) NotifyGcmMessage.checkField(content.toast, "Toast");
                        // The large image is preferred for the toast. Example: largeImageUrl empty
                        // and imageUrl "a" gives toastImage "a", and the next block puts "a"
                        // again, replacing the first entry. With both URLs set, both are
                        // registered as INITIAL.
                        final String toastImage = TextUtils.isEmpty(toast.largeImageUrl)
                                ? toast.imageUrl : toast.largeImageUrl;
                        if (!TextUtils.isEmpty(toastImage)) {
                            logic.stateStore.states.put(toastImage,
                                    new ContentStateStore.Entry(ContentState.INITIAL));
                        }
                        if (!TextUtils.isEmpty(toast.imageUrl)) {
                            logic.stateStore.states.put(toast.imageUrl,
                                    new ContentStateStore.Entry(ContentState.INITIAL));
                        }

                        // Only the map values are walked. Landings of types other than ACTIVITY
                        // register no content.
                        for (NotifyGcmMessage.Notification.Landing landing
                                : ((Map<?, NotifyGcmMessage.Notification.Landing>) NotifyGcmMessage.checkField(
                                content.landings, "LandingMap")).values()) {
                            if (landing.type == null) {
                                throw new NotifyGcmMessage.ValidationException("Type cannot be null!");
                            }
                            switch (landing.type) {
                                case ACTIVITY: {
                                    final NotifyGcmMessage.Notification.Landing.Activity activity =
                                            landing.type == NotifyGcmMessage.Notification.Landing.Type.ACTIVITY
                                                    ? (NotifyGcmMessage.Notification.Landing.Activity) NotifyGcmMessage.checkField(
                                                    landing.activity, "Activity")
                                                    : landing.activity;
                                    // The template's foreground and background images are the only
                                    // landing content put into the state store, each starting in
                                    // INITIAL.
                                    final NotifyGcmMessage.Notification.Landing.Template template =
                                            (NotifyGcmMessage.Notification.Landing.Template) NotifyGcmMessage.checkField(
                                                    activity.template, "Template");
                                    if (!TextUtils.isEmpty(template.imageUrl)) {
                                        logic.stateStore.states.put(template.imageUrl,
                                                new ContentStateStore.Entry(ContentState.INITIAL));
                                    }
                                    if (!TextUtils.isEmpty(template.backgroundImageUrl)) {
                                        logic.stateStore.states.put(template.backgroundImageUrl,
                                                new ContentStateStore.Entry(ContentState.INITIAL));
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // FETCH_CONTENT messages register no content but still go through the stage
                    // switch and timeout below.
                    case FETCH_CONTENT:
                        break;
                    default:
                        throw new IllegalArgumentException("Type is not supported: " + message.type);
                }
            } catch (NotifyGcmMessage.ValidationException e) {
                FileLog.e("NotifyLogic", "Failed to init logic", e);
                logic.eventManager.get().collectEvent("NotifyMessageErrorType", "InitError",
                        messageIdOf(logic.notification.getMessage()), priorityOf(logic.notification.getMessage()));
                logic.setState(NotifyStage.COMPLETED);
            }

            // The next stage is chosen from the stage saved on the InAppObject. A null stage
            // counts as INITIAL through stateOf. An expired TTL moves every stage from INITIAL to
            // CONTENT_READY to COMPLETED.
            final NotifyStage nextState;
            switch (stateOf(logic.notification)) {
                case INITIAL:
                case CONTENT_REQUESTED:
                    // isTtlExpired has side effects (a one-time report and cancelling the bar
                    // notification), so it is evaluated only in these branches and once each.
                    nextState = isTtlExpired(logic) ? NotifyStage.COMPLETED : logic.prepareContent();
                    break;
                case CONTENT_DOWNLOADING:
                    // A download already in progress keeps its stage; progress comes later through
                    // NOTIFY_CONTENT_STATE_CHANGED.
                    nextState = isTtlExpired(logic) ? NotifyStage.COMPLETED : stateOf(logic.notification);
                    break;
                case CONTENT_READY:
                    nextState = isTtlExpired(logic) ? NotifyStage.COMPLETED : logic.showNotification();
                    break;
                // A toast or activity that was on screen is shown again only when the
                // "notify_keep_toast" feature is enabled; otherwise the notification is dropped as
                // COMPLETED.
                case TOAST_SHOWN:
                    if (logic.settings.get().isFeatureEnabled("notify_keep_toast")) {
                        FileLog.v("NotifyLogic", "Try restore toast notification (toast: %s)", Boolean.TRUE);
                        logic.eventManager.get().collectEvent("NotifyMessageRestoreStarted", "Toast",
                                messageIdOf(logic.notification.getMessage()),
                                priorityOf(logic.notification.getMessage()));
                        nextState = logic.showNotification();
                        break;
                    }
                    FileLog.d("NotifyLogic", "Toast restore is disabled (drop notification)");
                    nextState = NotifyStage.COMPLETED;
                    break;
                case ACTIVITY_SHOWN:
                    if (logic.settings.get().isFeatureEnabled("notify_keep_toast")) {
                        FileLog.v("NotifyLogic", "Try restore toast notification (toast: %s)", Boolean.FALSE);
                        logic.eventManager.get().collectEvent("NotifyMessageRestoreStarted", "Activity",
                                messageIdOf(logic.notification.getMessage()),
                                priorityOf(logic.notification.getMessage()));
                        nextState = logic.showNotification();
                        break;
                    }
                    FileLog.d("NotifyLogic", "Toast restore is disabled (drop notification)");
                    nextState = NotifyStage.COMPLETED;
                    break;
                // A completed notification keeps its stage. The following setState and timeout
                // scheduling still run for it.
                case COMPLETED:
                    nextState = stateOf(logic.notification);
                    break;
                default:
                    throw new IllegalArgumentException("State is not supported " + stateOf(logic.notification));
            }
            // Applied once, after the branch has computed the stage, so each path passes through
            // the same setState call.
            logic.setState(nextState);

            // Remaining time for content download plus one second
            final long timeout = logic.settings.get().getContentDownloadTimeout()
                    - (System.currentTimeMillis() - logic.notification.getTimestamp()) + 1000L;
            FileLog.v("NotifyLogic", "Schedule alarm on %s with timeout %d ms", logic.notification.getKey(), timeout);
            // A negative value means the download window has already passed, so onTimeout runs at
            // once instead of scheduling an alarm; exactly 0 still schedules one.
            if (timeout < 0L) {
                logic.onTimeout();
            } else {
                // The alarm fires NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, which handleMessage
                // broadcasts to all active logics rather than only this one, so the id extra is
                // for the logic to match itself.
                logic.alarmManager.get().createBuilder()
                        .setAction(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name())
                        .putExtra("notification_id", logic.notification.getKey())
                        .setTimeout(timeout)
                        .setUp();
            }
            return logic;
        } catch (Exception e) {
            FileLog.e("NotifyPushManager", e, "Failed to init notify logic %s (%s)",
                    notification.getKey(), messageIdOf(notification.getMessage()));
            eventManager.get().collectEvent("NotifyMessageErrorType",
                    "ManagerInitError", messageIdOf(notification.getMessage()), 1);
            if (notifications.remove(notification.getKey()) != null) {
                storage.remove(notification.getKey());
                FileLog.v("NotifyPushManager", "Notification with id %s removed", notification.getKey());
            }
            return null;
        }
    }

    /**
     * Returns true only when the message has a TTL, the settings reject it as expired, and the
     * logic is not currently showing. A notification on screen is never cut short here, though the
     * expiry is still reported.
     */
    private static boolean isTtlExpired(@NonNull NotifyLogic logic) {
        final NotifyGcmMessage message = logic.notification.getMessage();
        if (message.ttl == null || logic.settings.get().validateServerTTL(message.timestamp, message.ttl)) {
            return false;
        }
        FileLog.d("NotifyLogic", "Notification has been expired by ttl when show notification");
        // The flag limits the NotifyMessageExpiredTtl event to one report per logic, even though
        // this check runs on every start.
        if (!logic.ttlExpiredReported) {
            logic.eventManager.get().collectEvent("NotifyMessageExpiredTtl", stateOf(logic.notification),
                    messageIdOf(logic.notification.getMessage()), priorityOf(logic.notification.getMessage()));
            logic.ttlExpiredReported = true;
        }
        if (logic.isShowing()) {
            return false;
        }
        // The bar notification for this key is cancelled before reporting expiry, so nothing stays
        // visible for a completed notification.
        logic.notificationBarManager.get().cancel(logic.notification.getKey());
        return true;
    }

    /**
     * Writes INITIAL into the object when the stage is null, so later reads and storage.put see
     * the same value.
     */
    @NonNull
    private static NotifyStage stateOf(@NonNull InAppObject notification) {
        if (notification.state == null) {
            notification.state = NotifyStage.INITIAL;
        }
        return notification.state;
    }

    /**
     * Caches the string form of rawMessageId in messageId on first use. Returns null when both
     * fields are null.
     */
    private static String messageIdOf(@NonNull NotifyGcmMessage message) {
        if (message.messageId == null && message.rawMessageId != null) {
            message.messageId = message.rawMessageId.toString();
        }
        return message.messageId;
    }

    /**
     * Priority 1 maps to event priority 5; any other value, including null, maps to 1. Example:
     * priority 2 gives 1.
     */
    private static int priorityOf(@NonNull NotifyGcmMessage message) {
        return message.priority != null && message.priority == 1 ? 5 : 1;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (MessageBusUtils.getType(message, "NotifyPushManager",
                (startConfig.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE))) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                NotifyGcmMessage data = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                return processMessage(data);
            }

            // Drops every active logic and every persisted notification. The logics themselves
            // receive no message.
            case API_RESET: {
                notifications.clear();
                storage.clear();
                return true;
            }

            // The logic handles the dismiss first and is then removed from the map and storage
            // whatever it returned, so a dismissed notification cannot be restored.
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                Bundle data = MessageBusUtils.getArg(message, Bundle.class);
                final String id = data.getString("notification_id");
                final NotifyLogic logic = notifications.get(id);
                // A null id finds no entry, so the lookup fails before the empty check matters.
                if (logic == null || TextUtils.isEmpty(id)) {
                    return false;
                }

                final boolean handled = logic.handleMessage(message);

                if (notifications.remove(id) != null) {
                    storage.remove(id);
                    FileLog.v("NotifyPushManager", "Notification with id %s removed", id);
                }
                return handled;
            }

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                // For these two events the notification id is the String argument itself, not a
                // Bundle extra.
                final String id = MessageBusUtils.getArg(message, String.class);
                if (TextUtils.isEmpty(id)) {
                    return false;
                }

                final NotifyLogic logic = notifications.get(id);
                if (logic == null) {
                    FileLog.e("NotifyPushManager", "Notification with id %s not found", id);
                    return false;
                }
                return logic.handleMessage(message);
            }

            case SERVER_ACTION_REMOVED:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT:
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
            // Broadcast events go to every active logic. The loop walks a copy, so changes to the
            // map during handling do not disturb it. Because &= does not short-circuit, every
            // logic receives the message, and the result is true only if all of them handled it.
            // With no logics the result is false.
            case NOTIFY_CONTENT_STATE_CHANGED: {
                if (notifications.isEmpty()) {
                    return false;
                }

                boolean result = true;
                for (NotifyLogic notifyLogic : new LinkedList<NotifyLogic>(notifications.values())) {
                    result &= notifyLogic.handleMessage(message);
                }
                return result;
            }

            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                // These actions carry the id in a Bundle under "notification_id"; an unknown id is
                // logged as an error and not handled.
                final Bundle data = MessageBusUtils.getArg(message, Bundle.class);
                final String id = data.getString("notification_id");
                if (TextUtils.isEmpty(id)) {
                    return false;
                }

                final NotifyLogic logic = notifications.get(id);
                if (logic == null) {
                    FileLog.e("NotifyPushManager", "Notification with id %s not found", id);
                    return false;
                }
                return logic.handleMessage(message);
            }

            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // The Bundle is read from argument index 0 of the message.
                final Bundle data = MessageBusUtils.getArg(message, Bundle.class, 0);
                final String id = data.getString("notification_id");
                if (TextUtils.isEmpty(id)) {
                    return false;
                }

                final NotifyLogic logic = notifications.get(id);
                if (logic == null) {
                    FileLog.e("NotifyPushManager", "Notification with id %s not found", id);
                    return false;
                }
                return logic.handleMessage(message);
            }

            case NOTIFY_MANAGER_REQUEST_DATA: {
                // Here the id is the String at argument index 0.
                final String id = MessageBusUtils.getArg(message, String.class, 0);
                if (TextUtils.isEmpty(id)) {
                    return false;
                }

                final NotifyLogic logic = notifications.get(id);
                if (logic == null) {
                    FileLog.e("NotifyPushManager", "Notification with id %s not found", id);
                    return false;
                }
                return logic.handleMessage(message);
            }

            // Keeps storage in step with logic stages. An unknown id still returns true, since
            // there is nothing left to update. A COMPLETED logic is removed from the map and
            // storage; any other stage re-saves the InAppObject so a later restart resumes from
            // it.
            case NOTIFY_LOGIC_STATE_CHANGED: {
                final String id = MessageBusUtils.getArg(message, String.class);
                final NotifyLogic logic = notifications.get(id);
                if (logic == null) {
                    FileLog.v("NotifyPushManager", "Notification with id %s not found", id);
                    return true;
                }

                if (stateOf(logic.notification) == NotifyStage.COMPLETED) {
                    if (notifications.remove(id) != null) {
                        storage.remove(id);
                        FileLog.v("NotifyPushManager", "Notification with id %s removed", id);
                    }
                } else {
                    final NotifyLogic logicToUpdate = notifications.get(id);
                    if (logicToUpdate != null) {
                        storage.put(id, logicToUpdate.notification);
                        FileLog.v("NotifyPushManager", "Notification with id %s updated", id);
                    }
                }
                return true;
            }

            default: {
                return false;
            }
        }
    }

    /**
     * Returns false for a missing or unsupported type and for a duplicate push id. FETCH_CONTENT
     * is accepted without further work. A new NOTIFICATION returns whether startNotification
     * produced a logic.
     */
    private boolean processMessage(@NonNull NotifyGcmMessage message) {
        FileLog.v("NotifyPushManager", "handle message %s", message);

        // Если не пришел type или такого типа еще нет
        final NotifyGcmMessage.Type type;
        try {
            if (message.type == null) {
                throw new NotifyGcmMessage.ValidationException("Type cannot be null!");
            }
            type = message.type;
        } catch (NotifyGcmMessage.ValidationException e) {
            FileLog.d("NotifyPushManager", "This type %s is not supported", message);
            return false;
        }

        switch (type) {
            case NOTIFICATION: {
                // Проверим, было ли сообщение уже сохранено
                if (notifications.containsKey(message.getPushId())) {
                    FileLog.d("NotifyPushManager", "Notification %s has been already added", message);
                    return false;
                }

                final InAppObject notification = new InAppObject(message);

                // Persisted before startNotification runs. If start-up fails after the map insert,
                // its catch block deletes this entry again.
                storage.put(notification.getKey(), notification);

                return startNotification(notification) != null;
            }
            case FETCH_CONTENT: {
                return true;
            }
            default: {
                FileLog.d("NotifyPushManager", "This type %s is not supported", message);
                return false;
            }
        }
    }
}
