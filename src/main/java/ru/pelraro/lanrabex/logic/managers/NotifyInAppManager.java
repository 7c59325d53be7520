/*
 * Keeps one live InAppLogic per in-app message, mirrored by a persisted NotifyInAppLogicData in
 * inAppData under the same message id. Once initialize has registered it on the bus, handleMessage
 * sorts each bus message into one of three paths: fetch or ingest in-app messages from pushes and
 * server responses, fan a message out to every logic, or route it to the single logic named by a
 * notification id. Messages are added through handleInAppMessage and addLogic, and removed through
 * handleRemoveInApp and removeInAppById, which keep both maps in step. requestInAppData defers
 * itself via waitingFetchInAppData until an InstanceApiResponse arrives.
 */
package ru.pelraro.lanrabex.logic.managers;

import app.notify.NotificationComponent;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.logic.InAppLogic;

import dagger.Lazy;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppObjectContainer;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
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

/**
 * Routes bus messages to one InAppLogic per in-app message and keeps inAppItems (live
 * logics) in step with inAppData (persisted state), both keyed by message id.
 */
public class NotifyInAppManager implements MessageHandler {
    public final MessageBus bus;
    public final Lazy<ActionExecutor> executor;
    public final Lazy<NotifyRequestFactory> actionFactory;
    public final Lazy<NotifyApiSettings> settings;
    public final ApplicationModule.ApplicationStartConfig config;
    /**
     * Persisted state per message id, backed by the injected KeyValueStorage; it survives restarts
     * and is replayed into live logics by initialize.
     */
    public final NotifyInAppObjectContainer inAppData;
    public final Lazy<EventManager> eventManager;
    /**
     * Live logics keyed by message id; an id present here is expected to also be present in
     * inAppData, and removeInAppById drops storage only when an entry here existed.
     */
    public final Map<String, InAppLogic> inAppItems = new HashMap<>();
    public final NotificationComponent component;
    public final Lazy<AppStateTracker> appStateTracker;

    /**
     * Set when a fetch was postponed because the instance secret had to be sent first; the next
     * InstanceApiResponse clears it and repeats the fetch.
     */
    public boolean waitingFetchInAppData = false;

    @Inject
    public NotifyInAppManager(@NonNull MessageBus bus,
                              @NonNull Lazy<ActionExecutor> executor,
                              @NonNull Lazy<NotifyRequestFactory> actionFactory,
                              @NonNull Lazy<NotifyApiSettings> settings,
                              @NonNull Lazy<EventManager> eventManager,
                              @NonNull Lazy<AppStateTracker> appStateTracker,
                              @NonNull ApplicationModule.ApplicationStartConfig config,
                              @NonNull KeyValueStorage storage,
                              @NonNull NotificationComponent component) {
        this.bus = bus;
        this.executor = executor;
        this.actionFactory = actionFactory;
        this.settings = settings;
        this.config = config;
        // The container is built here over the storage rather than injected, so this manager owns
        // its only instance.
        this.inAppData = new NotifyInAppObjectContainer(storage);
        this.component = component;
        this.eventManager = eventManager;
        this.appStateTracker = appStateTracker;
    }

    public void initialize() {
        // With the feature off nothing is registered, so handleMessage is never called and stored
        // in-app data is neither restored nor pruned.
        if (!settings.get().isFeatureEnabled("notify_use_inapp")) {
            FileLog.v("NotifyInAppManager", "Disable inapp. Stop initialization");
            return;
        }
        bus.register(
                Arrays.asList(
                        BusMessageType.NOTIFY_INAPP_FETCH_DATA,

                        BusMessageType.SERVER_ACTION_RESULT,

                        BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,

                        BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE,
                        BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                        BusMessageType.NOTIFY_INAPP_REMOVE,
                        BusMessageType.NOTIFY_INAPP_UPDATED,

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
                        BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE),
                this);

        if (!inAppData.isEmpty()) {
            // Iterates a copy because COMPLETED entries, and entries whose logic fails in
            // addLogic, are removed from inAppData during the loop.
            for (NotifyInAppLogicData data : new LinkedList<>(inAppData.values())) {
                if (!inAppItems.containsKey(data.getKey())) {
                    // Completed messages are dropped from storage instead of being revived as
                    // logics.
                    if (data.getState() == NotifyLogicStateEnum.COMPLETED) {
                        FileLog.v("NotifyInAppManager", "Remove %s because message COMPLETED", data.getKey());
                        inAppData.remove(data.getKey());
                        continue;
                    }

                    addLogic(data);
                } else {
                    // A key already in inAppItems means a logic exists before restore, for example
                    // if initialize runs a second time.
                    throw new IllegalStateException("All inapp keys must be unique");
                }
            }
        }
        // The count is taken after pruning, so completed and failed entries are not included.
        FileLog.v("NotifyInAppManager", "Restore from storage %s inapps", inAppData.size());
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        MessageBusUtils.TraceType traceType;
        // Debug builds trace each bus message in full; other builds trace nothing.
        if (config.isDebugMode()) {
            traceType = MessageBusUtils.TraceType.EXTENDED;
        } else {
            traceType = MessageBusUtils.TraceType.NONE;
        }
        BusMessageType busType = MessageBusUtils.getType(message, "NotifyInAppManager", traceType);

        switch (busType) {

            case APP_STATE_TRACKER_APP_OPENED: {
                boolean result = false;
                // запрашиваем inapp-данные при каждом открытии приложения
                if (settings.get().shouldFetchInApp()) {
                    requestInAppData();
                    result = true;
                }
                return result;
            }

            case NOTIFY_INAPP_FETCH_DATA:
                requestInAppData();
                return true;

            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                boolean result = false;
                NotifyGcmMessage gcmMessage = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                FileLog.v("NotifyInAppManager", "handle message %s", gcmMessage);
                NotifyGcmMessage.MessageType type = null;
                // getType throws for content it cannot classify; type then stays null and the
                // message falls through as unhandled.
                try {
                    type = gcmMessage.getType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    FileLog.d("NotifyInAppManager", "This type %s is not supported", gcmMessage);
                    // неподдерживаемые типы игнорируем
                }

                if (type == NotifyGcmMessage.MessageType.INAPP) {
                    handleInAppMessage(gcmMessage);
                    return true;
                } else if (type == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
                    requestInAppData();
                    return true;
                }
                return result;
            }

            case SERVER_ACTION_RESULT:
                boolean handled = false;

                Object response = MessageBusUtils.getArg(message, ResponseBase.class);
                // Only a successful in-app response with a non-null message list counts as handled
                // here; any other response is checked below for the instance case.
                if (response instanceof NotifyInAppResponse) {
                    NotifyInAppResponse inAppResponse = (NotifyInAppResponse) response;
                    if (inAppResponse.isOk() && inAppResponse.inapp_messages != null) {
                        handled = true;
                        for (NotifyGcmMessage msg : inAppResponse.inapp_messages) {
                            handleInAppMessage(msg);
                        }

                        // notify all logics that inapp data was changed

                        for (InAppLogic logic : inAppItems.values()) {
                            // This manager is registered for NOTIFY_INAPP_UPDATED, so each posted
                            // key comes back through handleMessage and is passed to every logic by
                            // dispatchToAllLogics.
                            bus.post(MessageBusUtils.createOneArg(
                                    BusMessageType.NOTIFY_INAPP_UPDATED, logic.getData().getKey()));

                        }
                    }
                }

                // An InstanceApiResponse is reported as handled even when no fetch was pending.
                if (!handled) {
                    if (response instanceof InstanceApiResponse) {
                        handled = true;
                        if (waitingFetchInAppData) {
                            // секрет инстанса отправлен, повторяем отложенный запрос
                            waitingFetchInAppData = false;
                            requestInAppData();
                        }
                    }
                }

                return handled;

            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String notificationId = MessageBusUtils.getArg(message, String.class);
                NotifyInAppLogicData data = inAppData.get(notificationId);
                InAppLogic logic = inAppItems.get(notificationId);
                // Both the stored record and the live logic must exist; otherwise nothing is
                // written and the message is unhandled.
                if (data == null || logic == null) {
                    return false;
                }
                // Writes the logic's current data back to storage, which is how state changes
                // inside a logic get persisted.
                inAppData.put(notificationId, (NotifyInAppLogicData) logic.getData());
                return true;

            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE: // сбрасываем все Inapp-сообщения
            {
                // Copies the logics because handleRemoveInApp removes entries from inAppItems, and
                // iterating the map directly while removing would throw
                // ConcurrentModificationException.
                List<InAppLogic> inAppLogics = new ArrayList<>(inAppItems.values());
                for (InAppLogic inAppLogic : inAppLogics) {
                    handleRemoveInApp(inAppLogic.getData().getMessage());
                }
                return true;
            }

            case NOTIFY_INAPP_REMOVE:
            case NOTIFY_INAPP_UPDATED:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                return dispatchToAllLogics(message);

            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION:
                // сообщение к конкретной логике
                Bundle bundle0 = MessageBusUtils.getArg(message, Bundle.class);
                // These actions carry a Bundle whose notification_id picks the target logic; a
                // missing id makes dispatchToLogic return false.
                return dispatchToLogic(message, bundle0.getString("notification_id"));

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                return dispatchToLogic(message, MessageBusUtils.getArg(message, String.class));

            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                // Argument 0 of these messages is the notification id string.
                return dispatchToLogic(message,
                        MessageBusUtils.getArg(message, String.class, 0/*notificationId*/));

            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                return dispatchToLogic(message,
                        MessageBusUtils.getArg(message, Bundle.class,0/*notificationId*/).
                                getString("notification_id"));
        }

        return false;
    }

    public NotifyInAppObjectContainer getInAppObjectContainer() {
        FileLog.e("NotifyInAppManager", "Use method *getInAppObjectContainer* only in debug!");
        return inAppData;
    }

    /**
     * Exposes the live map itself, so callers can change the manager's state through it.
     */
    public Map<String, InAppLogic> getInAppLogics() {
        FileLog.e("NotifyInAppManager", "Use method *getInAppObjectContainer* only in debug!");
        return inAppItems;
    }

    public final boolean dispatchToAllLogics(@NonNull Message message) {
        // With no live logics the message is reported as unhandled.
        if (inAppItems.isEmpty()) {
            return false;
        }
        // рассылаем сообщение в нотификейшены
        // для каждого нотифая производим обработку
        boolean result = true;
        // Loops over a copy so that changes to inAppItems while a logic handles the message do not
        // break the iteration.
        List<InAppLogic> values = new LinkedList<>(inAppItems.values());
        for (InAppLogic inApp : values) {
            // результат обработки складываем
            try {
                // Results are ANDed: logics returning true, false, true give false. A logic that
                // throws is reported and leaves result unchanged.
                result &= inApp.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow("NotifyInAppManager", e, "Error while processing %s on message logic %s",
                        message,
                        inApp.getData().getKey());
            }
        }
        return result;
    }

    public final boolean dispatchToLogic(@NonNull Message message, String notificationId) {
        // A null or empty id is rejected before the lookup.
        if (TextUtils.isEmpty(notificationId)) {
            return false;
        }
        InAppLogic logic = inAppItems.get(notificationId);
        if (logic == null) {
            FileLog.v("NotifyInAppManager", "Notification with id %s not found", notificationId);
            return false;
        }
        try {
            // The logic's own result becomes the manager's result; an IllegalContentException is
            // reported and turned into false.
            return logic.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow("NotifyInAppManager", e, "Error while processing %s on message logic %s",
                    message,
                    logic.getData().getKey());
            return false;
        }
    }

    public final void addLogic(NotifyInAppLogicData data) {
        try {
            // The logic is stored before initialize so that, if initialize throws, removeInAppById
            // finds it and drops both the live and the stored copy.
            InAppLogic inAppLogic = new InAppLogic(data, component);
            inAppItems.put(data.getKey(), inAppLogic);
            inAppLogic.initialize();
        } catch (Exception e) {
            // ошибка при раскрытии сообщения:
            // сообщение удаляется из хранилища, ошибка отправляется
            // в аналитику
            DebugUtils.safeThrow("NotifyInAppManager", e,
                    "Failed to init notify inapp logic %s (%s)", data.getKey(),
                    data.getMessage().getMetadataString());
            // Each failed message is counted once as an Invalid NotifyMessageErrorType event,
            // tagged with the message's metadata string.
            eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid",
                    null,
                    data.getMessage().getMetadataString(), 1);
            removeInAppById(data.getKey());
        }
    }

    public final void handleInAppMessage(NotifyGcmMessage message) {
        // A message flagged as deleted is never stored; it only removes any existing entry with
        // the same id.
        if (message.isDeleted()) {
            handleRemoveInApp(message);
            return;
        } else if (message.timestamp == 0L) {
            // A zero timestamp is replaced with the current wall-clock time before the message is
            // stored.
            message.timestamp = System.currentTimeMillis();
        }

        // The new record is built from the incoming message, the record already stored under that
        // id (null for a new id) and the current session id.
        NotifyInAppLogicData data = new NotifyInAppLogicData(
                message,
                inAppData.get(message.getMessageId()),
                appStateTracker.get().getAppState().getSessionId());

        // Known ids are counted as Updated and new ids as Received; either way the record below
        // overwrites the stored one.
        if (inAppData.contains(data.message.getMessageId())) {
            // если сообщение пришло с удалением,
            // уведомляем об этом логику
            if (data.getMessage().isDeleted()) {
                bus.post(
                        MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_INAPP_REMOVE,
                                data.message.getMessageId()
                        ));
            }
            // сообщение уже находится в хранилище
            eventManager.get().collectEvent("InAppStatus", "Updated",
                    null,
                    message.getMetadataString(), 1);
        } else {
            eventManager.get().collectEvent("InAppStatus", "Received",
                    null,
                    message.getMetadataString(), 1);
        }
        // Storage is written before addLogic, so a logic that fails to initialize is removed again
        // from storage by addLogic's error path.
        inAppData.put(data.message.getMessageId(), data);

        // For an id that already has a logic, the map put inside addLogic replaces the old logic
        // with the new one.
        addLogic(data);
    }

    public final boolean removeInAppById(@NonNull String id) {
        // Storage is cleared only when a live logic existed, so an id that is stored but has no
        // logic stays stored and the call returns false.
        if (inAppItems.remove(id) != null) {
            inAppData.remove(id);
            FileLog.v("NotifyInAppManager", "InApp with id %s removed", id);
            return true;
        }
        return false;
    }

    // returns true if the inapp has been removed
    public final boolean handleRemoveInApp(@NonNull NotifyGcmMessage message) {
        FileLog.v("NotifyInAppManager", "Handle remove inapp %s", message.getMessageId());
        boolean removed = removeInAppById(message.getMessageId());
        // The NOTIFY_INAPP_REMOVE post and the Removed event happen only for an actual removal, so
        // repeated deletes of one id are reported once.
        if (removed) {
            bus.post(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_INAPP_REMOVE, message.getMessageId()));
            eventManager.get().collectEvent("InAppStatus", "Removed",
                    null,
                    message.getMetadataString(), 1);
        }
        return removed;
    }

    public final void requestInAppData() {
        FileLog.v("NotifyInAppManager", "Handle request update inapp");
        // Without the instance secret the request is deferred: a settings update is posted now,
        // and the fetch is repeated on the next InstanceApiResponse.
        if (settings.get().needToSendInstanceSecret()) {
            waitingFetchInAppData = true;
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW,
                    null));
            FileLog.e("NotifyInAppManager", "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }
        // A missing user id, either no pair or an empty first element, means no request is sent
        // and the last-fetch mark is not updated.
        if (settings.get().getUserIdWithTime() == null || TextUtils.isEmpty(settings.get().getUserIdWithTime().first)) {
            FileLog.v("NotifyInAppManager", "Can't execute update InApp without userid!");
        } else {
            // Each live logic reports its message id and inapp timestamp, so the server can tell
            // which messages the client already holds; messages without an inapp section are
            // reported and left out.
            ArrayList<RequestTimestamp> timestampList = new ArrayList<>(inAppItems.size());
            for (InAppLogic inAppLogic : inAppItems.values()) {
                NotifyGcmMessage message = inAppLogic.getData().getMessage();
                NotifyGcmMessage.InApp inapp = message.inapp;
                if (inapp == null) {
                    DebugUtils.safeThrow("NotifyInAppManager", new IllegalArgumentException(),
                            "Not found InApp in InApp message %s", message.getMessageId());
                    continue;
                }
                timestampList.add(new RequestTimestamp(message.getMessageId(), inapp.timestamp));
            }
            // The last-fetch time is marked before the request runs, whether or not the request
            // later succeeds.
            settings.get().markLastFetchInApp();
            FileLog.v("NotifyInAppManager", "Request inapp data with inapps: %s",
                    Arrays.toString(timestampList.toArray()));
            Utils.safeExecute("NotifyInAppManager", executor.get(),
                    actionFactory.get().createInAppRequest(timestampList));
        }
    }
}
