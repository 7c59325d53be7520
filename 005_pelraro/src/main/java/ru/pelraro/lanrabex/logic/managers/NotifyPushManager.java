/*
 * Manages push-notification state machines in two collections keyed by notification key: a
 * container of NotifyPushLogicData records built on key-value storage, and an in-memory map of
 * NotifyPushLogic objects. handleMessage receives bus messages and acts on them in four ways: it
 * creates a record and a logic for each new NOTIFICATION push, routes messages that carry an id to
 * that one logic, passes shared events to every logic, and deletes records when they complete or
 * on API reset. createLogic registers a logic and announces its current state, and removeLogic
 * drops a key from both collections and reports when only one of them held it.
 */
package ru.pelraro.lanrabex.logic.managers;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.NotifyPushLogic;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushObjectContainer;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.CustomHandler;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

public class NotifyPushManager implements MessageHandler {

    private final ApplicationModule.ApplicationStartConfig config;
    private final NotifyApiComponent component;
    private final Lazy<EventManager> eventManager;
    /**
     * Holds the saved records; NotifyManagerImpl reads it at startup to rebuild the logics.
     */
    final NotifyPushObjectContainer logicData;
    final MessageBus bus;
    /**
     * In-memory logics, meant to hold the same keys as logicData; the routing of every message
     * looks up its target here.
     */
    final Map<String, NotifyPushLogic> logicItems = new HashMap<>();

    @Inject
    NotifyPushManager(@NonNull MessageBus bus, @NonNull KeyValueStorage storage, @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull NotifyApiComponent component,
                      @NonNull Lazy<EventManager> eventManager) {
        this.bus = bus;
        this.config = config;
        this.component = component;
        // Built over the given storage, so records saved earlier are present by the time
        // initialize runs.
        this.logicData = new NotifyPushObjectContainer(storage);
        this.eventManager = eventManager;
    }

    /**
     * Returns null if anything throws while building or announcing the logic. In that case it logs
     * the failure, collects an error event and removes the key from both collections.
     */
    @Nullable
    final NotifyPushLogic createLogic(@NonNull NotifyPushLogicData logicData) {
        try {
            NotifyPushLogic logic = new NotifyPushLogic(logicData, component);
            // The logic is registered before its state is announced, because NOTIFY_STATE_SWITCH
            // messages reaching handleMessage are routed by this key through logicItems.
            logicItems.put(logicData.getKey(), logic);
            // announce the new logic with its current state
            NotifyLogicData initData = logic.logicData;
            if (initData.state == null) {
                initData.state = NotifyLogicStateEnum.INITIAL;
            }
            FileLog.v("BaseNotifyLogic", "Initialize message %s with state %s", initData.getKey(), initData.state);
            CustomHandler dispatcher = logic.apiManager.get().getDispatcher();
            // The key goes first and the state second; handleMessage reads the id of this message
            // type as argument 0.
            dispatcher.post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH, initData.getKey(), initData.state));
            return logic;
        } catch (Exception e) {
            // The logged id is the in-app id for INAPP messages and the notification id otherwise.
            NotifyGcmMessage message = logicData.getMessage();
            FileLog.e("NotifyPushManager", e, "Failed to init notify logic %s (%s)", logicData.getKey(),
                    message.type == NotifyGcmMessage.MessageType.INAPP ? message.getInAppId() : message.getNotificationId());
            EventManager manager = eventManager.get();
            NotifyGcmMessage failedMessage = logicData.getMessage();
            // Converts the metadata to text only once and caches it on the message for later
            // events.
            if (failedMessage.metadataString == null && failedMessage.metadata != null) {
                failedMessage.metadataString = failedMessage.metadata.toString();
            }
            manager.collectEvent("NotifyMessageErrorType", "ManagerInitError", null, failedMessage.metadataString, 1);
            // Removes the partly set up logic, if it was put into the map, together with its
            // stored record, so a failed message is not rebuilt at the next startup.
            removeLogic(logicData.getKey());
            return null;
        }
    }

    /**
     * Returns whether the message was handled; types without a case here return false. Debug mode
     * turns on extended tracing of each message.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        MessageBusUtils.TraceType traceType = config.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE;
        BusMessageType type = MessageBusUtils.getType(message, "NotifyPushManager", traceType);
        switch (type) {
            // These events have no target id and are passed to every logic.
            case NOTIFY_CONTENT_STATE_CHANGED:
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
            case NOTIFY_DOWNLOAD_BATCH:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_REMOVED:
            case SERVER_ACTION_RESULT:
                return processMessageInLogics(message);
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                NotifyGcmMessage gcmMessage = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                return handleGcmMessage(gcmMessage);
            }
            // These messages carry several arguments, with the notification key as the first.
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE: {
                String id = MessageBusUtils.getArg(message, String.class, 0);
                return dispatchToLogic(message, id);
            }
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                String id = MessageBusUtils.getArg(message, String.class);
                return dispatchToLogic(message, id);
            }
            // Clears both collections directly, without the per-key logging and consistency checks
            // of removeLogic.
            case API_RESET: {
                logicItems.clear();
                logicData.clear();
                return true;
            }
            // The target id is read from the notification_id entry of the attached Bundle.
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                Bundle data = MessageBusUtils.getArg(message, Bundle.class);
                String id = data.getString("notification_id");
                return dispatchToLogic(message, id);
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                String id = MessageBusUtils.getArg(message, String.class);
                return dispatchToLogic(message, id);
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                Bundle data = MessageBusUtils.getArg(message, Bundle.class, 0);
                String id = data.getString("notification_id");
                return dispatchToLogic(message, id);
            }
            // Writes a logic's current data back into the record container. A record already
            // marked completed is removed instead, and an id unknown to either collection returns
            // false.
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                String id = MessageBusUtils.getArg(message, String.class);
                NotifyPushLogicData logicData = this.logicData.get(id);
                if (logicData == null) {
                    return false;
                }
                if (logicData.state == null) {
                    logicData.state = NotifyLogicStateEnum.INITIAL;
                }
                if (logicData.state == NotifyLogicStateEnum.COMPLETED) {
                    removeLogic(id);
                    return true;
                }

                NotifyPushLogic logic = logicItems.get(id);
                if (logic == null) {
                    return false;
                }
                // Putting the logic's own data object under the same key replaces the stored
                // record with its latest state.
                this.logicData.put(id, (NotifyPushLogicData) logic.logicData);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Returns false when there are no logics. Otherwise the result is true only if every logic
     * returns true, and a logic that throws IllegalContentException is reported without changing
     * the result.
     */
    private boolean processMessageInLogics(@NonNull Message message) {
        if (logicItems.isEmpty()) {
            return false;
        }

        boolean result = true;
        // Iterates over a copy, so changes to logicItems during processing do not affect this
        // loop.
        Collection<NotifyPushLogic> logics = new LinkedList<>(logicItems.values());

        for (NotifyPushLogic logic : logics) {
            try {
                // The non-short-circuit &= makes every logic process the message even after one
                // has returned false.
                result &= logic.processMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow("NotifyPushManager", e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
            }
        }

        return result;
    }

    /**
     * Only NOTIFICATION messages create state. FETCH_CONTENT is accepted with no action, and a
     * missing or unsupported type returns false.
     */
    private boolean handleGcmMessage(@NonNull NotifyGcmMessage message) {
        FileLog.v("NotifyPushManager", "handle message %s", message);

        try {
            if (message.type == null) {
                throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
            }
            switch (message.type) {
                case NOTIFICATION:
                    // A message whose id is already in logicItems is treated as a duplicate
                    // delivery and ignored.
                    if (logicItems.containsKey(message.type == NotifyGcmMessage.MessageType.INAPP ? message.getInAppId() : message.getNotificationId())) {
                        FileLog.d("NotifyPushManager", "Notification %s has been already added", message);
                        return false;
                    }

                    NotifyPushLogicData logicData = new NotifyPushLogicData(message);
                    // The record is stored before its logic is built; if building fails,
                    // createLogic removes the record again.
                    this.logicData.put(logicData.getKey(), logicData);

                    NotifyPushLogic logic = createLogic(logicData);
                    if (logic == null) {
                        return false;
                    }
                    return true;
                case FETCH_CONTENT:
                    return true;
                default:
                    FileLog.d("NotifyPushManager", "This type %s is not supported", message);
                    return false;
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.d("NotifyPushManager", "This type %s is not supported", message);
            return false;
        }
    }

    /**
     * A null or empty id, or an id with no live logic, returns false without processing.
     */
    private boolean dispatchToLogic(@NonNull Message message, String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        NotifyPushLogic logic = logicItems.get(id);
        if (logic == null) {
            FileLog.v("NotifyPushManager", "Notification with id %s not found", id);
            return false;
        }

        try {
            return logic.processMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow("NotifyPushManager", e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
            return false;
        }
    }

    /**
     * Returns true if either collection held the id. When only one of them held it, the mismatch
     * is reported through DebugUtils.safeThrow.
     */
    private boolean removeLogic(@NonNull String id) {
        boolean removedFromMemory = logicItems.remove(id) != null;
        boolean removedFromStorage = logicData.remove(id) != null;
        if (removedFromMemory) FileLog.v("NotifyPushManager", "Notification object with id %s removed from memory", id);
        if (removedFromStorage) FileLog.v("NotifyPushManager", "Notification with id %s removed from storage", id);
        if (removedFromMemory && !removedFromStorage) {
            DebugUtils.safeThrow("NotifyPushManager", new RuntimeException(), "Notification removed from memory, but not found in storage");
        }
        if (!removedFromMemory && removedFromStorage) {
            DebugUtils.safeThrow("NotifyPushManager", new RuntimeException(), "Notification removed from storage, but not found in memory");
        }
        return removedFromMemory || removedFromStorage;
    }

}
