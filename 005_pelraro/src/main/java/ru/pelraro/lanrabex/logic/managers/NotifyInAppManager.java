/*
 * Keeps the set of in-app messages in step with push messages and server responses, and routes bus
 * events to the matching per-message logic. Each message is held twice under one key: as data in
 * the container built over the injected storage, and as a live InAppLogic in inAppItems.
 * initialize must run first, since handleMessage only receives messages after it registers. A
 * fetch sends the known ids and timestamps to the server, and the answer returns as
 * SERVER_ACTION_RESULT, where entries are added, replaced or deleted. Removal paths drop the key
 * from both maps together so that they stay aligned.
 */
package ru.pelraro.lanrabex.logic.managers;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.MessageType;
import ru.pelraro.lanrabex.logic.InAppLogic;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppObjectContainer;
import ru.pelraro.lanrabex.requests.NotifyInAppRequest;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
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

public class NotifyInAppManager implements MessageHandler {
    private final static String LOG_TAG = "NotifyInAppManager";

    /**
     * Message data by key, built over the injected storage; initialize rebuilds logics from what
     * it holds, and removal paths delete from it together with inAppItems.
     */
    @NonNull
    public final NotifyInAppObjectContainer inAppData;
    /**
     * Live logic per key, filled only through initialize and initLogic; a key that is missing here
     * is treated as unknown by dispatchToLogic.
     */
    @NonNull
    public final Map<String, InAppLogic> inAppItems = new HashMap<>();

    @NonNull
    private final MessageBus bus;

    @NonNull
    private final Lazy<ActionExecutor> executor;

    @NonNull
    private final Lazy<NotifyRequestFactory> actionFactory;

    @NonNull
    private final Lazy<NotifyApiSettings> settings;

    @NonNull
    private final ApplicationModule.ApplicationStartConfig config;
    @NonNull
    private final NotifyApiComponent component;
    @NonNull
    private final Lazy<EventManager> eventManager;

    /**
     * Set when a fetch is deferred until the instance secret has been sent; cleared and acted on
     * once by the next InstanceApiResponse result.
     */
    private boolean waitingFetchInAppData = false;

    /**
     * Only the container is built here; the Lazy dependencies are resolved on their first get()
     * call, so building the manager does not create them.
     */
    @Inject
    NotifyInAppManager(@NonNull MessageBus bus,
                       @NonNull Lazy<ActionExecutor> executor,
                       @NonNull Lazy<NotifyRequestFactory> actionFactory,
                       @NonNull Lazy<NotifyApiSettings> settings,
                       @NonNull Lazy<EventManager> eventManager,
                       @NonNull ApplicationModule.ApplicationStartConfig config,
                       @NonNull KeyValueStorage storage,
                       @NonNull NotifyApiComponent component) {
        this.bus = bus;
        this.executor = executor;
        this.actionFactory = actionFactory;
        this.settings = settings;
        this.config = config;
        this.inAppData = new NotifyInAppObjectContainer(storage);
        this.component = component;
        this.eventManager = eventManager;
    }

    // registers on the bus and restores stored in-apps
    public final void initialize() {
        // With the feature off, the manager never registers, so handleMessage never runs and no
        // stored in-app is restored.
        if (!settings.get().isFeatureEnabled("notify_use_inapp")) {
            FileLog.v(LOG_TAG, "Disable inapp. Stop initialization");
            return;
        }

        this.bus.register(Arrays.asList(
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
                BusMessageType.NOTIFY_MANAGER_REQUEST_DATA,

                BusMessageType.NOTIFY_STATE_SWITCH,
                BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE), this);

        if (!this.inAppData.isEmpty()) {
            // The values are copied first because the loop removes completed or failing entries
            // from inAppData while iterating.
            for (final NotifyInAppLogicData item : new LinkedList<>(this.inAppData.values())) {
                // Storage keys must map to distinct logics; meeting a key twice aborts the whole
                // restore with an exception.
                if(this.inAppItems.containsKey(item.getKey())) {
                    throw new IllegalStateException("All inapp keys must be unique");
                }

                if (item.state == null) {
                    item.state = NotifyLogicStateEnum.INITIAL;
                }

                // Finished messages are purged from storage on restore and get no logic.
                if (item.state == NotifyLogicStateEnum.COMPLETED) {
                    FileLog.v(LOG_TAG, "Remove %s because message COMPLETED", item.getKey());
                    this.inAppData.remove(item.getKey());
                    continue;
                }

                // Same steps as initLogic: create the logic, register it under its key, default a
                // null state to INITIAL, then post NOTIFY_STATE_SWITCH with the key and state.
                try {
                    final InAppLogic logic = new InAppLogic(item, component);
                    this.inAppItems.put(item.getKey(), logic);

                    if (logic.logicData.state == null) {
                        logic.logicData.state = NotifyLogicStateEnum.INITIAL;
                    }

                    FileLog.v("BaseNotifyLogic", "Initialize message %s with state %s", logic.logicData.getKey(), logic.logicData.state);

                    // start the logic from its current state
                    logic.apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH,
                            new Object[]{logic.logicData.getKey(), logic.logicData.state}));
                } catch (Exception e) {
                    // metadataString is filled from metadata only when still null, so the error
                    // report and the "Invalid" event carry the metadata text.
                    final NotifyGcmMessage message = item.getMessage();
                    if (message.metadataString == null && message.metadata != null) {
                        message.metadataString = message.metadata.toString();
                    }
                    DebugUtils.safeThrow(LOG_TAG, e, "Failed to init notify inapp logic %s (%s)", item.getKey(), message.metadataString);
                    eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid", null, message.metadataString, 1);

                    // Data is removed only if the logic had already been put, meaning the failure
                    // happened after registration; if the constructor itself threw, the stored
                    // data stays.
                    final String messageId = item.getKey();
                    if (inAppItems.remove(messageId) != null) {
                        inAppData.remove(messageId);
                        FileLog.v(LOG_TAG, "InApp with id %s removed", messageId);
                    }
                }
            }
        }

        FileLog.v(LOG_TAG, "Restore from storage %s inapps", this.inAppData.size());
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleMessage(@NonNull Message message) {
        // In debug mode the bus message is traced in extended form; otherwise no trace is written.
        final BusMessageType type = MessageBusUtils.getType(message, LOG_TAG,
                config.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);
        switch (type) {
            // Returning false when no fetch is due reports the app-open event as unhandled.
            case APP_STATE_TRACKER_APP_OPENED: {
                if (settings.get().shouldFetchInApp()) {
                    fetchInAppData();
                    return true;
                }
                return false;
            }

            case NOTIFY_INAPP_FETCH_DATA: {
                fetchInAppData();
                return true;
            }

            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                final NotifyGcmMessage msg = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                return handleGcmMessage(msg);
            }

            case SERVER_ACTION_RESULT: {
                final ResponseBase responseBase = MessageBusUtils.getArg(message, ResponseBase.class);
                // Only a successful in-app response with a non-null list is applied here; other
                // successful or failed results fall through to the instance check below.
                if (responseBase instanceof NotifyInAppResponse && responseBase.isOk()
                        && ((NotifyInAppResponse) responseBase).inapp_messages != null) {
                    final NotifyInAppResponse response = (NotifyInAppResponse) responseBase;
                    for (NotifyGcmMessage item : response.inapp_messages) {
                        // deleted == 1 marks a removal; the key is the message id for INAPP items
                        // and the push id for others, the same choice used wherever a key is
                        // derived from a message.
                        if (item.deleted != null && item.deleted == 1) {
                            FileLog.v(LOG_TAG, "Handle remove inapp %s", item.type == MessageType.INAPP ? item.getMessageId() : item.getPushId());
                            final String messageId = item.type == MessageType.INAPP ? item.getMessageId() : item.getPushId();
                            // The removal event is posted and counted only if a logic existed for
                            // the key; deleting an unknown id does nothing.
                            if (inAppItems.remove(messageId) != null) {
                                inAppData.remove(messageId);
                                FileLog.v(LOG_TAG, "InApp with id %s removed", messageId);
                                bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, item.type == MessageType.INAPP ? item.getMessageId() : item.getPushId()));
                                if (item.metadataString == null && item.metadata != null) {
                                    item.metadataString = item.metadata.toString();
                                }
                                eventManager.get().collectEvent("InAppStatus", "Removed", null, item.metadataString, 1);
                            }
                        } else {
                            // A zero timestamp is replaced with the current time in milliseconds,
                            // so an item without one is stamped at the moment it is received.
                            if (item.timestamp == 0) {
                                item.timestamp = System.currentTimeMillis();
                            }
                            final NotifyInAppLogicData inappData = new NotifyInAppLogicData(item);
                            // A key that is already stored is counted as "Updated" and its removal
                            // is announced before the new data and logic overwrite the old ones
                            // under the same key; a new key is counted as "Received".
                            if(inAppData.contains(inappData.getKey())) {
                                bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, inappData.getKey()));
                                if (item.metadataString == null && item.metadata != null) {
                                    item.metadataString = item.metadata.toString();
                                }
                                eventManager.get().collectEvent("InAppStatus", "Updated", null, item.metadataString, 1);
                            } else {
                                if (item.metadataString == null && item.metadata != null) {
                                    item.metadataString = item.metadata.toString();
                                }
                                eventManager.get().collectEvent("InAppStatus", "Received", null, item.metadataString, 1);
                            }

                            inAppData.put(inappData.getKey(), inappData);
                            initLogic(inappData);
                        }
                    }
                    return true;
                }

                // Any instance response is consumed; a fetch deferred by fetchInAppData is retried
                // once, and the flag is cleared before the retry so a second deferral can set it
                // again.
                if (responseBase instanceof InstanceApiResponse) {
                    if (waitingFetchInAppData) {
                        waitingFetchInAppData = false;
                        fetchInAppData();
                    }
                    return true;
                }
                return false;
            }
            // Writes the logic's current data back into the container under the key; both the
            // stored entry and the live logic must exist, otherwise the message is reported as
            // unhandled.
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                final String key = MessageBusUtils.getArg(message, String.class);
                NotifyInAppLogicData data = inAppData.get(key);
                InAppLogic logic = inAppItems.get(key);
                if(data == null || logic == null) {
                    return false;
                }

                inAppData.put(key, (NotifyInAppLogicData) logic.logicData);
                return true;
            }

            // A user change or a bad signature drops every in-app, each posting
            // NOTIFY_INAPP_REMOVE and a "Removed" event.
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE: {
                // Iterates over a copy because entries are removed from inAppItems inside the
                // loop.
                for (InAppLogic logic : new ArrayList<>(inAppItems.values())) {
                    final NotifyGcmMessage item = logic.logicData.getMessage();
                    FileLog.v(LOG_TAG, "Handle remove inapp %s", item.type == MessageType.INAPP ? item.getMessageId() : item.getPushId());
                    final String messageId = item.type == MessageType.INAPP ? item.getMessageId() : item.getPushId();
                    if (inAppItems.remove(messageId) != null) {
                        inAppData.remove(messageId);
                        FileLog.v(LOG_TAG, "InApp with id %s removed", messageId);
                        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, item.type == MessageType.INAPP ? item.getMessageId() : item.getPushId()));
                        if (item.metadataString == null && item.metadata != null) {
                            item.metadataString = item.metadata.toString();
                        }
                        eventManager.get().collectEvent("InAppStatus", "Removed", null, item.metadataString, 1);
                    }
                }

                return true;
            }

            // These events concern every logic, so they are broadcast to all of them.
            case NOTIFY_INAPP_REMOVE:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE: {
                return dispatchToLogics(message);
            }

            // These carry a Bundle whose "notification_id" string selects the single logic to
            // receive the message.
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                final Bundle arg = MessageBusUtils.getArg(message, Bundle.class);
                final String messageId = arg.getString("notification_id");
                return dispatchToLogic(message, messageId);
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                final String messageId = MessageBusUtils.getArg(message, String.class);
                return dispatchToLogic(message, messageId);
            }
            // The key is the first of several arguments, matching the key-then-state layout that
            // initLogic posts for NOTIFY_STATE_SWITCH.
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE: {
                final String messageId = MessageBusUtils.getArg(message, String.class, 0);
                return dispatchToLogic(message, messageId);
            }
            // Same Bundle lookup as the actions above, but the Bundle is read at argument index 0.
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                final Bundle arg = MessageBusUtils.getArg(message, Bundle.class, 0);
                final String messageId = arg.getString("notification_id");
                return dispatchToLogic(message, messageId);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Handles a pushed message: INAPP messages are added, replaced or deleted in the same way as
     * server response items, and FETCH_CONTENT triggers a fetch. Returns false for a null type or
     * any other type.
     */
    private boolean handleGcmMessage(@NonNull final NotifyGcmMessage msg) {
        FileLog.v(LOG_TAG, "handle message %s", msg);

        try {
            if (msg.type == null) {
                throw new IllegalContentException("Type cannot be null!");
            }
        } catch (IllegalContentException e) {
            FileLog.d(LOG_TAG, "This type %s is not supported", msg);
            return false;
        }

        if (msg.type == MessageType.INAPP) {
            // Because the type is INAPP on this branch, the derived key is always the message id.
            if (msg.deleted != null && msg.deleted == 1) {
                FileLog.v(LOG_TAG, "Handle remove inapp %s", msg.type == MessageType.INAPP ? msg.getMessageId() : msg.getPushId());
                final String messageId = msg.type == MessageType.INAPP ? msg.getMessageId() : msg.getPushId();
                if (inAppItems.remove(messageId) != null) {
                    inAppData.remove(messageId);
                    FileLog.v(LOG_TAG, "InApp with id %s removed", messageId);
                    bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, msg.type == MessageType.INAPP ? msg.getMessageId() : msg.getPushId()));
                    if (msg.metadataString == null && msg.metadata != null) {
                        msg.metadataString = msg.metadata.toString();
                    }
                    eventManager.get().collectEvent("InAppStatus", "Removed", null, msg.metadataString, 1);
                }
            } else {
                // Same order as for response items: stamp a zero timestamp, count "Updated" or
                // "Received", store, then start a new logic.
                if (msg.timestamp == 0) {
                    msg.timestamp = System.currentTimeMillis();
                }

                final NotifyInAppLogicData inAppLogicData = new NotifyInAppLogicData(msg);
                if (inAppData.contains(inAppLogicData.getKey())) {
                    bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_REMOVE, inAppLogicData.getKey()));
                    if (msg.metadataString == null && msg.metadata != null) {
                        msg.metadataString = msg.metadata.toString();
                    }
                    eventManager.get().collectEvent("InAppStatus", "Updated", null, msg.metadataString, 1);
                } else {
                    if (msg.metadataString == null && msg.metadata != null) {
                        msg.metadataString = msg.metadata.toString();
                    }
                    eventManager.get().collectEvent("InAppStatus", "Received", null, msg.metadataString, 1);
                }

                inAppData.put(inAppLogicData.getKey(), inAppLogicData);
                initLogic(inAppLogicData);
            }
            return true;
        } else if (msg.type == MessageType.FETCH_CONTENT) {
            fetchInAppData();
            return true;
        }

        return false;
    }

    /**
     * Broadcasts a message to a snapshot of all logics and returns true only if every one handled
     * it, and false when there are no logics.
     */
    private boolean dispatchToLogics(@NonNull final Message message) {
        if (inAppItems.isEmpty()) {
            return false;
        }

        // Example: three logics returning true, false and true give false. The &= operator does
        // not short-circuit, so all three still receive the message. A logic that throws
        // IllegalContentException is reported and leaves the result unchanged.
        boolean processed = true;

        for (InAppLogic logic : new LinkedList<>(inAppItems.values())) {
            try {
                processed &= logic.dispatch(message);
            } catch (IllegalContentException e) {
                DebugUtils.safeThrow(LOG_TAG, e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
            }
        }

        return processed;
    }

    /**
     * Sends a message to the single logic stored under messageId; a null or empty id, an unknown
     * id or an IllegalContentException all yield false.
     */
    private boolean dispatchToLogic(@NonNull final Message message, @Nullable String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        final InAppLogic logic = inAppItems.get(messageId);
        if (logic == null) {
            FileLog.v(LOG_TAG, "Notification with id %s not found", messageId);
            return false;
        }

        try {
            return logic.dispatch(message);
        } catch (IllegalContentException e) {
            DebugUtils.safeThrow(LOG_TAG, e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
        }

        return false;
    }

    /**
     * Creates and registers a logic for stored data and starts it from its current state. If the
     * logic was registered before the failure, it is removed together with its stored data and an
     * "Invalid" event is counted.
     */
    private void initLogic(final NotifyInAppLogicData item) {
        try {
            final InAppLogic logic = new InAppLogic(item, component);
            this.inAppItems.put(item.getKey(), logic);

            if (logic.logicData.state == null) {
                logic.logicData.state = NotifyLogicStateEnum.INITIAL;
            }

            FileLog.v("BaseNotifyLogic", "Initialize message %s with state %s", logic.logicData.getKey(), logic.logicData.state);

            // start the logic from its current state
            logic.apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH,
                    new Object[]{logic.logicData.getKey(), logic.logicData.state}));
        } catch (Exception e) {
            final NotifyGcmMessage message = item.getMessage();
            if (message.metadataString == null && message.metadata != null) {
                message.metadataString = message.metadata.toString();
            }
            DebugUtils.safeThrow(LOG_TAG, e, "Failed to init notify inapp logic %s (%s)", item.getKey(), message.metadataString);
            eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid", null, message.metadataString, 1);

            final String messageId = item.getKey();
            if (inAppItems.remove(messageId) != null) {
                inAppData.remove(messageId);
                FileLog.v(LOG_TAG, "InApp with id %s removed", messageId);
            }
        }
    }

    /**
     * Asks the server for in-app updates, sending the id and in-app timestamp of each live logic.
     * The answer arrives later as SERVER_ACTION_RESULT.
     */
    private void fetchInAppData() {
        FileLog.v(LOG_TAG, "Handle request update inapp");
        // While the instance secret is still pending, a settings update is requested and the fetch
        // waits; the InstanceApiResponse branch in handleMessage repeats it.
        if (settings.get().needToSendInstanceSecret()) {
            waitingFetchInAppData = true;
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
            FileLog.e(LOG_TAG, "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }

        // Without a user id, or with an empty first part of the id pair, nothing is sent and the
        // fetch time is not marked.
        if (settings.get().getUserId() == null || TextUtils.isEmpty(settings.get().getUserId().first)) {
            FileLog.v(LOG_TAG, "Can't execute update InApp without userid!");
            return;
        }

        final List<NotifyInAppRequest.InAppTimestamp> data = new ArrayList<>(inAppItems.size());
        for (InAppLogic item : inAppItems.values()) {
            final NotifyGcmMessage message = item.logicData.getMessage();
            final NotifyGcmMessage.InApp inApp = message.inapp;

            // Messages without an in-app section are reported and left out of the request. For
            // example, with two logics where one lacks it, the request carries a single id and
            // timestamp.
            if (inApp == null) {
                DebugUtils.safeThrow(LOG_TAG, new IllegalArgumentException(), "Not found InApp in InApp message %s", message.type == MessageType.INAPP ? message.getMessageId() : message.getPushId());
            } else {
                final NotifyInAppRequest.InAppTimestamp object = new NotifyInAppRequest.InAppTimestamp(message.type == MessageType.INAPP ? message.getMessageId() : message.getPushId(), inApp.timestamp);
                data.add(object);
            }
        }

        // The fetch time is recorded before the request is executed, so it is marked even if
        // execution then fails.
        settings.get().markLastFetchInApp();
        FileLog.v(LOG_TAG, "Request inapp data with inapps: %s", Arrays.toString(data.toArray()));
        Utils.safeExecute(LOG_TAG, executor.get(), actionFactory.get().newNotifyInAppRequest(data));
    }
}
