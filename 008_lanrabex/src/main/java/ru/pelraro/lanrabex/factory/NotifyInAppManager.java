/*
 * Keeps one state-machine logic per in-app message id in the `logics` map, mirrored by cached
 * message objects in `inAppStorage`, and drives both from message-bus events. `initialize`
 * registers for the bus types and rebuilds logics from the stored objects. `handleMessage` then
 * sends each event to one of several paths: fetching from the server, adding, replacing or
 * removing messages, or forwarding the event to one logic or to all of them. Removals take the
 * entry out of both collections together, so the map and the storage hold the same keys. A fetch
 * blocked by a pending instance secret is remembered in `retryFetchPending` and rerun when a
 * `ConfigResponse` later comes back as a server result.
 */
package ru.pelraro.lanrabex.factory;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationComponent;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.InAppUpdateRequest;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.response.ConfigResponse;
import ru.pelraro.lanrabex.response.ItemsResponse;
import ru.pelraro.lanrabex.logic.DefaultNotifyLogic;
import ru.pelraro.lanrabex.inapp.cache.InAppCachedObject;
import ru.pelraro.lanrabex.inapp.cache.InAppObjectContainer;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * Handles bus messages only after `initialize` has registered it, so `initialize` must run first.
 */
public final class NotifyInAppManager implements MessageHandler {
    /**
     * Maps a message key to its logic; `initLogic` and `initialize` replace entries, while
     * unregister, user-id change, bad-signature events and failed initialisation remove them.
     */
    public final Map<String, DefaultNotifyLogic> logics = new HashMap<>();

    /**
     * Holds the cached message objects under the same keys as `logics`, backed by the injected
     * key-value storage.
     */
    public final InAppObjectContainer inAppStorage;

    private final ApplicationModule.ApplicationStartConfig startConfig;
    private final MessageBus messageBus;
    /**
     * The Dagger `Lazy` wrappers create their instance on the first `get()` and return that same
     * instance afterwards.
     */
    private final Lazy<ActionExecutor> actionExecutor;
    private final Lazy<RequestFactory> requestFactory;
    private final Lazy<SettingsPlugin> config;
    private final Lazy<EventManager> eventManager;
    private final NotificationComponent logicContext;

    /**
     * Set when `fetchInApps` has to wait for the instance secret to be sent; cleared and acted on
     * in the `SERVER_ACTION_RESULT` branch when a `ConfigResponse` arrives.
     */
    private boolean retryFetchPending = false;

    @Inject
    NotifyInAppManager(@NonNull MessageBus messageBus,
                       @NonNull Lazy<ActionExecutor> actionExecutor,
                       @NonNull Lazy<RequestFactory> requestFactory,
                       @NonNull Lazy<SettingsPlugin> config,
                       @NonNull Lazy<EventManager> eventManager,
                       @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                       @NonNull KeyValueStorage storage,
                       @NonNull NotificationComponent logicContext) {
        this.messageBus = messageBus;
        this.actionExecutor = actionExecutor;
        this.requestFactory = requestFactory;
        this.config = config;
        this.startConfig = startConfig;
        this.inAppStorage = new InAppObjectContainer(storage);
        this.logicContext = logicContext;
        this.eventManager = eventManager;
    }

    /**
     * When the "notify_use_inapp" feature is off it returns before registering and before
     * restoring anything, leaving both collections as they were.
     */
    public final void initialize() {
        if (!config.get().isFeatureEnabled("notify_use_inapp")) {
            FileLog.v("NotifyInAppManager", "Disable inapp. Stop initialization");
            return;
        }
        messageBus.register(Arrays.asList(
                BusMessageType.NOTIFY_INAPP_FETCH_DATA,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE,
                BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                BusMessageType.NOTIFY_INAPP_REMOVE,
                BusMessageType.NOTIFY_API_CHANGE_USER_ID,
                BusMessageType.NOTIFY_INCORRECT_SIGNATURE,
                BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                BusMessageType.APP_STATE_TRACKER_APP_OPENED,
                BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION,
                BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                BusMessageType.NOTIFY_MANAGER_OPEN_ACTION,
                BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED,
                BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                BusMessageType.NOTIFY_MANAGER_REQUEST_DATA
                ), this);

        if (!inAppStorage.isEmpty()) {
            // Iterates a snapshot because completed or failing entries are removed from
            // `inAppStorage` inside the loop.
            List<InAppCachedObject> savedLogicCopies = new LinkedList<>(inAppStorage.values());
            for (InAppCachedObject logic : savedLogicCopies) {
                // This check sits outside the try, so a duplicate key aborts the whole of
                // `initialize` with the exception instead of dropping just that entry.
                if (logics.containsKey(logic.getKey())) {
                    throw new IllegalStateException("All inapp keys must be unique");
                }

                // A stored object with no state is treated as new.
                if (logic.state == null) {
                    logic.state = NotifyStage.INITIAL;
                }
                // Completed messages are pruned from storage and get no logic at all.
                if (logic.state == NotifyStage.COMPLETED) {
                    FileLog.v("NotifyInAppManager", "Remove %s because message COMPLETED", logic.getKey());
                    inAppStorage.remove(logic.getKey());
                    continue;
                }

                // Any exception while building or advancing this logic drops only this message;
                // the loop goes on with the rest.
                try {
                    DefaultNotifyLogic notifyLogic = new DefaultNotifyLogic(logic, logicContext);
                    // old logics is overwritten
                    logics.put(logic.getKey(), notifyLogic);
                    if (notifyLogic.notification.state == null) {
                        notifyLogic.notification.state = NotifyStage.INITIAL;
                    }
                    FileLog.v("BaseNotifyLogic", "Initialize message %s with state %s", notifyLogic.notification.getKey(), notifyLogic.notification.state);

                    NotifyStage stage = notifyLogic.notification.state;
                    // Advances the machine by at most two transitions here and then hands the
                    // result to `switchState`. For example, stored INITIAL with no current state:
                    // the INITIAL state is created and processed to X. If X differs, the X state
                    // is created and processed to Y, and `switchState(Y)` gets Y.
                    if (notifyLogic.currentState != null && stage == notifyLogic.currentState.stage) {
                        continue;
                    }
                    notifyLogic.currentState = notifyLogic.stateFactory.create(stage, notifyLogic.notification);
                    NotifyStage nextStage = notifyLogic.currentState.process();
                    // The notification's state is written after each `process` call, so the object
                    // in storage carries the latest stage.
                    notifyLogic.notification.state = nextStage;
                    FileLog.d("BaseNotifyLogic", "Switch state for %s from %s to %s", notifyLogic.notification.getKey(), notifyLogic.currentState.stage, nextStage);
                    // If processing returns the stage it is already in, the machine is settled and
                    // no second step or `switchState` call is made.
                    if (notifyLogic.currentState != null && nextStage == notifyLogic.currentState.stage) {
                        continue;
                    }
                    notifyLogic.currentState = notifyLogic.stateFactory.create(nextStage, notifyLogic.notification);
                    NotifyStage followingStage = notifyLogic.currentState.process();
                    notifyLogic.notification.state = followingStage;
                    FileLog.d("BaseNotifyLogic", "Switch state for %s from %s to %s", notifyLogic.notification.getKey(), notifyLogic.currentState.stage, followingStage);
                    notifyLogic.switchState(followingStage);
                } catch (Exception e) {
                    // Counts one "Invalid" error event keyed by the message key.
                    DebugUtils.safeThrow("NotifyInAppManager", e, "Failed to init notify inapp logic %s (%s)", logic.getKey(), messageKey(logic.getMessage()));
                    eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid", messageKey(logic.getMessage()), 1);

                    // remove logic
                    String key = logic.getKey();
                    // The stored object is removed only when a map entry was removed. If the
                    // constructor itself threw, nothing was put, so the object stays in
                    // `inAppStorage`.
                    if (logics.remove(key) != null) {
                        inAppStorage.remove(key);
                        FileLog.v("NotifyInAppManager", "InApp with id %s removed", key);
                    }
                }
            }
        }
        // Logs the count left after completed and failed entries were removed.
        FileLog.v("NotifyInAppManager", "Restore from storage %s inapps", inAppStorage.size());
    }

    /**
     * Returns true when the event was acted on. In debug mode the bus type is read with extended
     * tracing.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        boolean result = false;
        String TAG = "NotifyInAppManager";
        MessageBusUtils.TraceType traceType = startConfig.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE;
        BusMessageType type = MessageBusUtils.getType(message, TAG, traceType);
        switch (type) {
            // On app open a fetch happens only when the settings allow it; otherwise the event is
            // reported as not handled.
            case APP_STATE_TRACKER_APP_OPENED:
                if (config.get().shouldFetchInApp()) {
                    fetchInApps();
                    result = true;
                }
                break;

            // A push message is handled as an in-app add, update or removal, or as a fetch
            // trigger, depending on its type.
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage notifyMessage = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                result = handleInAppMessage(notifyMessage);

                break;
            case NOTIFY_INAPP_FETCH_DATA:
                fetchInApps();
                result = true;
                break;

            // Items are applied only for an `ItemsResponse` that reports success; any other
            // response falls through to the `ConfigResponse` check below.
            case SERVER_ACTION_RESULT:
                ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                if (response instanceof ItemsResponse
                        && response.isOk()) {
                    ItemsResponse itemsResponse = (ItemsResponse) response;
                    if (itemsResponse != null) {
                        for (NotifyGcmMessage m : itemsResponse.items) {

                            // The null check comes before the unboxing compare with 1. An
                            // unregister for an id with no logic changes nothing, and the item is
                            // still skipped.
                            if (m.unregister != null && m.unregister == 1) {
                                FileLog.v("NotifyInAppManager", "Handle remove inapp %s", m.getMessageId());
                                String id = m.getMessageId();
                                if (logics.remove(id) != null) {
                                    inAppStorage.remove(id);
                                    FileLog.v("NotifyInAppManager", "InApp with id %s removed", id);
                                    messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, m.getMessageId()));
                                    eventManager.get().collectEvent("InAppStatus", "Removed", messageKey(m), 1);
                                }
                                continue;
                            }

                            // A timestamp of 0 means unset, so the item is stamped with the
                            // current time before it is cached.
                            if (m.timestamp == 0) {
                                m.timestamp = System.currentTimeMillis();
                            }
                            InAppCachedObject inAppCacheObject = new InAppCachedObject(m);

                            // When the key is already stored, NOTIFY_INAPP_REMOVE is posted for
                            // the old copy and an "Updated" event is counted; a new key counts as
                            // "Received".
                            if (inAppStorage.contains(inAppCacheObject.getKey())) {
                                messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, inAppCacheObject.getKey()));
                                eventManager.get().collectEvent("InAppStatus", "Updated", messageKey(m), 1);
                            } else {
                                eventManager.get().collectEvent("InAppStatus", "Received", messageKey(m), 1);
                            }
                            // The new object replaces the stored one first, then `initLogic`
                            // builds a fresh logic that replaces any logic under the same key.
                            inAppStorage.put(inAppCacheObject.getKey(), inAppCacheObject);
                            // old logics is overwritten
                            initLogic(inAppCacheObject);
                        }
                        // Set for every successful items response, even an empty one.
                        result = true;
                    }
                }

                // Reached only when no items were applied. A `ConfigResponse` is always consumed,
                // and it also reruns a fetch that was deferred for the instance secret.
                if (!result) {
                    if (response instanceof ConfigResponse) {
                        if (retryFetchPending) {
                            retryFetchPending = false;
                            fetchInApps();
                        }
                        result = true;
                    }
                }
                break;
            // Re-puts the logic's own notification object under its id so that storage holds the
            // logic's current copy. This happens only when both a stored object and a logic exist;
            // the cast holds because logics are built from `InAppCachedObject`s.
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String messageId = MessageBusUtils.getArg(message, String.class);
                InAppCachedObject cachedLogic = inAppStorage.get(messageId);
                DefaultNotifyLogic logic = logics.get(messageId);
                if (cachedLogic != null && logic != null) {
                    inAppStorage.put(messageId, (InAppCachedObject) logic.notification);
                    result = true;
                }
                break;

            // Removes every message. A snapshot is iterated because `logics` is modified inside
            // the loop, and each removal posts NOTIFY_INAPP_REMOVE and counts a "Removed" event.
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE:
                for (DefaultNotifyLogic notifyLogic : new ArrayList<>(logics.values())) {
                    final NotifyGcmMessage notifyGcmMessage = notifyLogic.notification.getMessage();
                    FileLog.v("NotifyInAppManager", "Handle remove inapp %s", notifyGcmMessage.getMessageId());
                    String id = notifyGcmMessage.getMessageId();
                    if (logics.remove(id) != null) {
                        inAppStorage.remove(id);
                        FileLog.v("NotifyInAppManager", "InApp with id %s removed", id);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, notifyGcmMessage.getMessageId()));
                        eventManager.get().collectEvent("InAppStatus", "Removed", messageKey(notifyGcmMessage), 1);
                    }
                }
                result = true;
                break;

            // These events go to every logic rather than to one message.
            case NOTIFY_INAPP_REMOVE:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                result = dispatchToLogics(message);
                break;

            // These events carry a `Bundle` whose "notification_id" selects the target logic.
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION:
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_OPEN_ACTION:
                Bundle data = MessageBusUtils.getArg(message, Bundle.class);
                result = dispatchToLogic(message, data.getString("notification_id"));
                break;
            // Here the argument itself is the notification id.
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                result = dispatchToLogic(message, MessageBusUtils.getArg(message, String.class));
                break;
            // The id is read from argument index 0.
            case NOTIFY_MANAGER_REQUEST_DATA:
                String notificationId = MessageBusUtils.getArg(message, String.class, 0);
                result = dispatchToLogic(message, notificationId);
                break;
            // The `Bundle` is read from argument index 0; the id inside it selects the logic.
            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                data = MessageBusUtils.getArg(message, Bundle.class , 0);
                result = dispatchToLogic(message, data.getString("notification_id"));
                break;
        }
        return result;
    }

    /**
     * Returns false for a message with no type or an unsupported type. An INAPP message returns
     * true whether it added, replaced or removed, even if the id to remove had no logic.
     * FETCH_CONTENT triggers `fetchInApps`.
     */
    private boolean handleInAppMessage(@NonNull final NotifyGcmMessage notifyMessage) {
        final String TAG = "NotifyInAppManager";
        FileLog.v(TAG, "handle message %s", notifyMessage);

        NotifyGcmMessage.MessageType type;
        // The try only turns a null type into a false return; the exception never leaves this
        // method.
        try {
            if (notifyMessage.type == null) {
                throw new NotifyGcmMessage.ValidationException("Type cannot be null!");
            }
            type = notifyMessage.type;
        } catch (NotifyGcmMessage.ValidationException e) {
            FileLog.d(TAG, "This type %s is not supported", notifyMessage);
            return false;
        }

        boolean isProcessed = true;
        if (type == NotifyGcmMessage.MessageType.INAPP) {
            // Removal follows the same rule as in server results: storage is touched only when a
            // logic existed under the id.
            if (notifyMessage.unregister != null && notifyMessage.unregister == 1) {
                FileLog.v(TAG, "Handle remove inapp %s", notifyMessage.getMessageId());
                String id = notifyMessage.getMessageId();
                if (logics.remove(id) != null) {
                    inAppStorage.remove(id);
                    FileLog.v(TAG, "InApp with id %s removed", id);
                    messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, notifyMessage.getMessageId()));
                    eventManager.get().collectEvent("InAppStatus", "Removed", messageKey(notifyMessage), 1);
                }
            } else {
                // Same add-or-update path as a server item: stamp an unset time, post a remove for
                // an existing key, store, then build the logic.
                if (notifyMessage.timestamp == 0) {
                    notifyMessage.timestamp = System.currentTimeMillis();
                }
                InAppCachedObject inAppCacheObject = new InAppCachedObject(notifyMessage);
                if (inAppStorage.contains(inAppCacheObject.getKey())) {
                    messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, inAppCacheObject.getKey()));
                    eventManager.get().collectEvent("InAppStatus", "Updated", messageKey(notifyMessage), 1);
                } else {
                    eventManager.get().collectEvent("InAppStatus", "Received", messageKey(notifyMessage), 1);
                }
                inAppStorage.put(inAppCacheObject.getKey(), inAppCacheObject);
                initLogic(inAppCacheObject);
            }
        } else if (type == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
            fetchInApps();
        } else {
            isProcessed = false;
        }

        return isProcessed;
    }

    /**
     * Returns false when there are no logics. Otherwise it returns true only if every logic had a
     * current state that returned a non-null stage for the event.
     */
    private boolean dispatchToLogics(Message message) { // dispatch to all
        if (logics.isEmpty()) {
            return false;
        }
        final String TAG = "NotifyInAppManager";
        boolean result = true;
        // Works on a snapshot, so changes to the map while states run do not affect this pass.
        List<DefaultNotifyLogic> logicsCopies = new LinkedList<>(logics.values());
        for (DefaultNotifyLogic logic : logicsCopies) {
            try {
                BusMessageType type = MessageBusUtils.getType(message, "BaseNotifyLogic");
                boolean switched;
                if (logic.currentState == null) {
                    switched = false;
                } else {
                    // A null stage from `handleEvent` counts as not handled for this logic.
                    NotifyStage stage = logic.currentState.handleEvent(type, message);
                    if (stage == null) {
                        switched = false;
                    } else {
                        // A returned stage equal to the current one still counts as handled, but
                        // no new state is created. A different stage gets up to two transitions
                        // and then `switchState`, as in `initialize`.
                        if (logic.currentState == null || stage != logic.currentState.stage) {
                            logic.currentState = logic.stateFactory.create(stage, logic.notification);
                            NotifyStage nextStage = logic.currentState.process();
                            logic.notification.state = nextStage;
                            FileLog.d("BaseNotifyLogic", "Switch state for %s from %s to %s", logic.notification.getKey(), logic.currentState.stage, nextStage);
                            if (logic.currentState == null || nextStage != logic.currentState.stage) {
                                logic.currentState = logic.stateFactory.create(nextStage, logic.notification);
                                NotifyStage followingStage = logic.currentState.process();
                                logic.notification.state = followingStage;
                                FileLog.d("BaseNotifyLogic", "Switch state for %s from %s to %s", logic.notification.getKey(), logic.currentState.stage, followingStage);
                                logic.switchState(followingStage);
                            }
                        }
                        switched = true;
                    }
                }
                // Every logic still gets the event; one unhandled logic makes the overall result
                // false. For example, with three logics where one returns null, all three run and
                // the method returns false.
                result &= switched;
            } catch (NotifyGcmMessage.ValidationException ex) {
                DebugUtils.safeThrow(TAG, ex, "Error while processing %s on message logic %s", message, logic.notification.getKey());
            }
        }
        return result;
    }

    /**
     * Returns false for an empty id, an unknown id or a logic with no current state, or when the
     * state ignores the event. It returns true once the event has been accepted, even if no
     * transition followed.
     */
    private boolean dispatchToLogic(Message message, String notificationId) {
        final String TAG = "NotifyInAppManager";
        if (TextUtils.isEmpty(notificationId)) {
            return false;
        }
        DefaultNotifyLogic logic = logics.get(notificationId);
        if (logic != null) {
            try {
                BusMessageType type = MessageBusUtils.getType(message, "BaseNotifyLogic");
                if (logic.currentState == null) {
                    return false;
                }
                NotifyStage stage = logic.currentState.handleEvent(type, message);
                if (stage == null) {
                    return false;
                }
                // switch until the state stays the same
                while (logic.currentState == null || stage != logic.currentState.stage) {
                    logic.currentState = logic.stateFactory.create(stage, logic.notification);
                    stage = logic.currentState.process();
                    logic.notification.state = stage;
                    FileLog.d("BaseNotifyLogic", "Switch state for %s from %s to %s", logic.notification.getKey(), logic.currentState.stage, stage);
                }
                return true;
            } catch (NotifyGcmMessage.ValidationException ex) {
                // Logs through `safeThrow` and falls through to return false.
                DebugUtils.safeThrow(TAG, ex, "Error while processing %s on message logic %s", message, logic.notification.getKey());
            }
        } else {
            FileLog.e(TAG, "Notification with id %s not found", notificationId);
        }
        return false;
    }

    /**
     * Builds and registers a logic for one cached object and advances it until its stage stops
     * changing. Unlike `initialize`, it loops to a fixed point instead of doing two steps and
     * calling `switchState`.
     */
    private void initLogic(InAppCachedObject inAppCachedObject) {
        try {
            DefaultNotifyLogic notifyLogic = new DefaultNotifyLogic(inAppCachedObject, logicContext);
            // old logics is overwritten
            logics.put(inAppCachedObject.getKey(), notifyLogic);
            // An object with no state starts as INITIAL.
            if (notifyLogic.notification.state == null) {
                notifyLogic.notification.state = NotifyStage.INITIAL;
            }
            FileLog.v("BaseNotifyLogic", "Initialize message %s with state %s", notifyLogic.notification.getKey(), notifyLogic.notification.state);
            NotifyStage stage = notifyLogic.notification.state;
            // switch until the state stays the same
            while (notifyLogic.currentState == null || stage != notifyLogic.currentState.stage) {
                notifyLogic.currentState = notifyLogic.stateFactory.create(stage, notifyLogic.notification);
                stage = notifyLogic.currentState.process();
                notifyLogic.notification.state = stage;
                FileLog.d("BaseNotifyLogic", "Switch state for %s from %s to %s", notifyLogic.notification.getKey(), notifyLogic.currentState.stage, stage);
            }
        } catch (Exception e) {
            DebugUtils.safeThrow("NotifyInAppManager", e, "Failed to init notify inapp logic %s (%s)", inAppCachedObject.getKey(), messageKey(inAppCachedObject.getMessage()));
            eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid", messageKey(inAppCachedObject.getMessage()), 1);

            // remove logic
            String key = inAppCachedObject.getKey();
            // As in `initialize`, storage is cleared only if the map held the key.
            if (logics.remove(key) != null) {
                inAppStorage.remove(key);
                FileLog.v("NotifyInAppManager", "InApp with id %s removed", key);
            }
        }
    }

    /**
     * Asks the server for in-app updates, sending the id and trigger timestamp of every current
     * logic. It needs two things first: the instance secret must not be pending, and the user id's
     * first element must be non-empty.
     */
    private void fetchInApps() {
        final String TAG = "NotifyInAppManager";
        FileLog.v(TAG, "Handle request update inapp");
        // Defers the fetch: the flag is set and a settings update is posted, and the
        // `ConfigResponse` branch of `handleMessage` reruns the fetch later.
        if (config.get().needToSendInstanceSecret()) {
            retryFetchPending = true;
            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
            FileLog.e(TAG, "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }
        // Without a user id nothing is requested, and the last-fetch mark is not updated.
        if (config.get().getUserId() == null || TextUtils.isEmpty(config.get().getUserId().first)) {
            FileLog.v(TAG, "Can't execute update InApp without userid!");
            return;
        }
        // Sized to the number of logics; a message without a trigger is reported and left out of
        // the request.
        List<InAppUpdateRequest.InAppTimestamp> inapps = new ArrayList<>(logics.size());
        for (DefaultNotifyLogic logic : logics.values()) {
            NotifyGcmMessage notifyMessage = logic.notification.getMessage();
            if (notifyMessage.trigger == null) {
                DebugUtils.safeThrow(TAG, new IllegalArgumentException(), "Not found InApp in InApp message %s", notifyMessage.getMessageId());
                continue;
            }
            inapps.add(new InAppUpdateRequest.InAppTimestamp(notifyMessage.getMessageId(), notifyMessage.trigger.timestamp));
        }
        // The fetch time is recorded before the request is handed to the executor.
        config.get().markLastFetchInApp();

        FileLog.v(TAG, "Request inapp data with inapps: %s", Arrays.toString(inapps.toArray()));
        Utils.safeExecute(TAG, actionExecutor.get(), requestFactory.get().createInAppUpdateRequest(inapps));
    }

    // the message key is built lazily from its raw value
    private static String messageKey(NotifyGcmMessage message) {
        // Stores the string form of `rawKey` into the message on first use; an existing key is
        // never replaced, and the result is null when both fields are null.
        if (message.key == null && message.rawKey != null) {
            message.key = message.rawKey.toString();
        }
        return message.key;
    }

}
