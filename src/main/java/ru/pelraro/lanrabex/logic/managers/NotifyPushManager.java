/*
 * Routes message-bus messages to per-notification NotifyPushLogic objects and keeps a persisted
 * data container in step with the in-memory map of those objects. A NOTIFICATION push arriving
 * through handleMessage is saved to the container first, and only then does createLogic build and
 * initialize its logic. Messages that name one notification are sent through dispatchToLogic.
 * Broadcast types are sent to every live logic through dispatchToLogics. removeNotification drops
 * an id from both the map and the container, and API_RESET empties both at once.
 */
package ru.pelraro.lanrabex.logic.managers;

import app.notify.NotificationComponent;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.logic.NotifyPushLogic;

import dagger.Lazy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushObjectContainer;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

public class NotifyPushManager implements MessageHandler {

    /**
     * Live logic objects keyed by notification key. createLogic adds entries, while
     * removeNotification and API_RESET remove them; a new push is treated as a duplicate when its
     * message id is already a key here.
     */
    @NonNull
    public final Map<String, NotifyPushLogic> logicItems = new HashMap<>();

    /**
     * Persisted counterpart built over the injected storage. handleMessage writes to it before a
     * logic exists, so a failed creation has to remove the entry again.
     */
    @NonNull
    public final NotifyPushObjectContainer logicData;

    /**
     * Resolved only when createLogic has an initialization error to report.
     */
    @NonNull
    public final Lazy<EventManager> eventManager;

    @NonNull
    public final MessageBus bus;

    @NonNull
    public final ApplicationModule.ApplicationStartConfig config;

    @NonNull
    public final NotificationComponent component;

    @Inject
    public NotifyPushManager(@NonNull final MessageBus bus,
                             @NonNull final KeyValueStorage storage,
                             @NonNull final ApplicationModule.ApplicationStartConfig config,
                             @NonNull final NotificationComponent component,
                             @NonNull final Lazy<EventManager> eventManager) {
        this.bus = bus;
        this.config = config;
        this.component = component;
        this.logicData = new NotifyPushObjectContainer(storage);
        this.eventManager = eventManager;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Bus messages get extended tracing only when the start config is in debug mode.
        MessageBusUtils.TraceType traceType = config.isDebugMode() ?
                MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE;
        BusMessageType type = MessageBusUtils.getType(msg, "NotifyPushManager", traceType);
        switch (type) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage message = MessageBusUtils.getArg(msg, NotifyGcmMessage.class);
                FileLog.v("NotifyPushManager", "handle message %s", message);

                NotifyGcmMessage.MessageType messageType;
                try {
                    // Content that getType cannot classify throws; the push is logged and reported
                    // as unhandled by returning false.
                    messageType = message.getType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    FileLog.d("NotifyPushManager", "This type %s is not supported", message);
                    return false;
                }
                boolean result = false;
                if (messageType == NotifyGcmMessage.MessageType.NOTIFICATION) {
                    // A repeated delivery of the same message id is logged and ignored, so result
                    // stays false.
                    if (logicItems.containsKey(message.getMessageId())) {
                        FileLog.d("NotifyPushManager", "Notification %s has been already added", message);
                    } else {
                        // create data & save
                        NotifyPushLogicData data = new NotifyPushLogicData(message);
                        // Storage is written before the logic is created; on failure createLogic
                        // calls removeNotification, which deletes this entry.
                        logicData.put(data.getKey(), data);

                        // True only when construction and initialize both succeeded.
                        result = createLogic(data) != null;
                    }
                } else {
                    FileLog.d("NotifyPushManager", "This type %s is not supported", message);
                }
                return result;
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                // These actions carry a Bundle holding "notification_id"; the URL click case below
                // reads its Bundle from argument index 0 instead.
                Bundle bundle = MessageBusUtils.getArg(msg, Bundle.class);
                return dispatchToLogic(msg, bundle.getString("notification_id"));
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                Bundle bundle = MessageBusUtils.getArg(msg, Bundle.class, 0);
                return dispatchToLogic(msg, bundle.getString("notification_id"));
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                // For these types the single argument is the notification id itself.
                String id = MessageBusUtils.getArg(msg, String.class);
                return dispatchToLogic(msg, id);
            }
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                // Posted by NotifyLogicState.notifyUpdateStateData with the data key. A COMPLETED
                // state deletes the notification from memory and storage. Otherwise the live
                // logic's current data overwrites the stored copy. An unknown id or a missing live
                // logic returns false.
                String notificationId = MessageBusUtils.getArg(msg, String.class);
                NotifyPushLogicData existData = (NotifyPushLogicData) logicData.get(notificationId);
                if (existData != null) {
                    if (existData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        removeNotification(notificationId);
                        return true;
                    }
                    NotifyPushLogic logicItem = logicItems.get(notificationId);
                    if (logicItem != null) {
                        logicData.put(notificationId, (NotifyPushLogicData) logicItem.getData());
                        return true;
                    }
                }
                return false;
            }
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE: {
                // The target key is read from argument index 0.
                String key = MessageBusUtils.getArg(msg, String.class, 0);
                return dispatchToLogic(msg, key);
            }
            case SERVER_ACTION_REMOVED:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
            case NOTIFY_CONTENT_STATE_CHANGED:
                // These types are not tied to one notification, so every live logic receives them.
                return dispatchToLogics(msg);
            case API_RESET:
                // Both stores are dropped together; the logic objects receive no message about it.
                logicItems.clear();
                logicData.clear();
                return true;
            default:
                return false;
        }
    }

    @Nullable
    public final NotifyPushLogic createLogic(@NonNull NotifyPushLogicData data) {
        NotifyPushLogic logic;
        try {
            logic = new NotifyPushLogic(data, component);
            logicItems.put(data.getKey(), logic);
            logic.initialize();
        } catch (Exception e) {
            FileLog.e("NotifyPushManager", e, "Failed to init notify logic %s (%s)",
                    data.getKey(), data.getMessage().getMessageId());
            eventManager.get().collectEvent("NotifyMessageErrorType",
                    "ManagerInitError", null, data.getMessage().getMetadataString(), 1);
            removeNotification(data.getKey());
            logic = null;
        }
        return logic;
    }

    /**
     * Returns false when no logics exist. Otherwise it returns the AND of every logic's result:
     * for three logics returning true, false and true, the result is false.
     */
    public final boolean dispatchToLogics(@NonNull Message message) {
        if (logicItems.isEmpty()) {
            return false;
        }
        boolean result = true;
        // Iterating a snapshot lets logicItems change while logics run without a
        // ConcurrentModificationException.
        for (NotifyPushLogic logic : new LinkedList<>(logicItems.values())) {
            try {
                result &= logic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow("NotifyPushManager", e, "Error while processing %s on message logic %s",
                        message, logic.getData().getKey());
            }
        }
        return result;
    }

    public final boolean dispatchToLogic(@NonNull Message message, String notificationId) {
        // A null or empty id matches nothing and returns false.
        if (TextUtils.isEmpty(notificationId)) {
            return false;
        }
        NotifyPushLogic logic = logicItems.get(notificationId);
        if (logic == null) {
            FileLog.v("NotifyPushManager", "Notification with id %s not found", notificationId);
            return false;
        }
        try {
            return logic.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow("NotifyPushManager", e, "Error while processing %s on message logic %s",
                    message, logic.getData().getKey());
            return false;
        }
    }

    /**
     * Removes the id from both the map and storage and reports, through safeThrow, when it was
     * present in only one of them. An id found in neither is silently ignored.
     */
    public final void removeNotification(@NonNull String notificationId) {
        final boolean removedFromMemory = logicItems.remove(notificationId) != null;
        final boolean removedFromStorage = logicData.remove(notificationId) != null;
        if (removedFromMemory) {
            FileLog.v("NotifyPushManager", "Notification object with id %s removed from memory", notificationId);
        }
        if (removedFromStorage) {
            FileLog.v("NotifyPushManager", "Notification with id %s removed from storage", notificationId);
        }
        if (removedFromMemory && !removedFromStorage) {
            DebugUtils.safeThrow("NotifyPushManager", new RuntimeException(), "Notification removed from memory, but not found in storage");
        }
        if (!removedFromMemory && removedFromStorage) {
            DebugUtils.safeThrow("NotifyPushManager", new RuntimeException(), "Notification removed from storage, but not found in memory");
        }
    }
}
