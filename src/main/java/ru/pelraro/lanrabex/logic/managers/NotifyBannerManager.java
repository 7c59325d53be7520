/*
 * Keeps one NotifyBannerLogic per banner message id, backed by a container persisted through
 * KeyValueStorage, and routes message-bus traffic to these logics. initialize must run first: when
 * the banner feature is enabled, it subscribes to the bus and rebuilds logics from stored data,
 * dropping COMPLETED entries. handleMessage turns push messages and server banner responses into
 * entries via handleBannerMessage. It sends some messages to every logic through dispatchMessage
 * and routes id-addressed ones through dispatchToLogic. requestBannerData reports the ids and
 * banner timestamps currently held to the server, deferring itself until a pending instance secret
 * has been sent.
 */
package ru.pelraro.lanrabex.logic.managers;

import app.notify.NotificationComponent;

import ru.pelraro.lanrabex.banner.NotifyBannerLogic;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;

import messages.BannerListSerializer;
import receivers.GcmMessageReceiver;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerObjectContainer;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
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

public class NotifyBannerManager implements MessageHandler {

    private static final String TAG = "NotifyBannerManager";

    /**
     * Set when requestBannerData was postponed for the instance secret; the next
     * InstanceApiResponse seen in SERVER_ACTION_RESULT clears it and retries the fetch.
     */
    public boolean waitingFetchBannerData = false;

    /**
     * Persistent per-banner state keyed by message id; bannerItems uses the same keys for the live
     * logic objects.
     */
    public final NotifyBannerObjectContainer bannerData;

    public final Map<String, NotifyBannerLogic> bannerItems = new HashMap<>();

    public final MessageBus bus;

    public final Lazy<ActionExecutor> executor;

    public final Lazy<NotifyRequestFactory> actionFactory;

    public final Lazy<NotifyApiSettings> settings;

    public final ApplicationModule.ApplicationStartConfig config;

    public final NotificationComponent component;

    public final Lazy<EventManager> eventManager;

    @Inject
    public NotifyBannerManager(@NonNull MessageBus bus,
            @NonNull Lazy<ActionExecutor> executor,
            @NonNull Lazy<NotifyRequestFactory> actionFactory,
            @NonNull Lazy<NotifyApiSettings> settings,
            @NonNull Lazy<EventManager> eventManager,
            @NonNull ApplicationModule.ApplicationStartConfig config,
            @NonNull KeyValueStorage storage,
            @NonNull NotificationComponent component) {
        this.bus = bus;
        this.executor = executor;
        this.actionFactory = actionFactory;
        this.settings = settings;
        this.config = config;
        // The container is built over storage here, but its stored entries are only turned into
        // logics in initialize.
        bannerData = new NotifyBannerObjectContainer(storage);
        this.component = component;
        this.eventManager = eventManager;
    }

    public void initialize() {
        // The feature flag is checked again in handleMessage, so turning it off after registration
        // also stops message handling.
        if (!settings.get().isFeatureEnabled("notify_use_banner")) {
            FileLog.v(TAG, "Disable banner. Stop initialization");
            return;
        }
        bus.register(Arrays.asList(BusMessageType.NOTIFY_BANNER_FETCH_DATA,
                BusMessageType.NOTIFY_BANNER_REMOVE,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                BusMessageType.NOTIFY_API_CHANGE_USER_ID,
                BusMessageType.NOTIFY_INCORRECT_SIGNATURE,
                BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                BusMessageType.APP_STATE_TRACKER_APP_OPENED,
                BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                BusMessageType.NOTIFY_STATE_SWITCH,
                BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE,
                BusMessageType.NOTIFY_MANAGER_REQUEST_DATA,
                BusMessageType.NOTIFY_MANAGER_BANNER_SHOW,
                BusMessageType.NOTIFY_MANAGER_ICON_ACTION
        ), this);

        if (!bannerData.isEmpty()) {
            // Iterates over a copy because COMPLETED entries are removed from bannerData inside
            // the loop.
            LinkedList<NotifyBannerLogicData> values = new LinkedList<>(bannerData.values());
            for (NotifyBannerLogicData bannerLogicData : values) {
                // A key already present means a live logic exists for it, which happens if
                // initialize runs again after banners were restored.
                if (!bannerItems.containsKey(bannerLogicData.getKey())) {
                    if (bannerLogicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        FileLog.v(TAG, "Remove %s because message COMPLETED",  bannerLogicData.getKey());
                        bannerData.remove(bannerLogicData.getKey());
                        continue;
                    }
                    // If the logic fails to initialize, addBannerLogic removes the entry again, so
                    // failed banners are not kept.
                    addBannerLogic(bannerLogicData);
                } else {
                    throw new IllegalStateException("All banner keys must be unique");
                }
            }
        }
        // The count is taken after COMPLETED and failed entries were removed, so it is the number
        // actually restored.
        FileLog.v(TAG, "Restore from storage %s banners", bannerData.size());
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Bus tracing is extended only in debug mode.
        BusMessageType type = MessageBusUtils.getType(message, TAG, config.isDebugMode() ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE);
        if (!settings.get().isFeatureEnabled("notify_use_banner")) {
            FileLog.v(TAG, "Disable banner. Stop handleMessage " + type.name());
            return false;
        }

        String id;
        switch (type) {
            case APP_STATE_TRACKER_APP_OPENED:
                // Returns false, leaving the message unconsumed, when settings do not ask for a
                // fetch on app open.
                if (settings.get().shouldFetchBannerOnAppOpen()) {
                    requestBannerData();
                    return true;
                }
                return false;
            case NOTIFY_BANNER_REMOVE:
            case NOTIFY_DOWNLOAD_BATCH:
                // Sent to every banner logic; the result is true only if every logic returned
                // true.
                return dispatchMessage(message);
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage gcmMessage = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                FileLog.v(TAG, "handle message %s", gcmMessage);
                NotifyGcmMessage.MessageType messageType;
                try {
                    // getType throws for content it cannot classify; such messages are logged and
                    // left unconsumed.
                    messageType = gcmMessage.getType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    FileLog.d(TAG, "This type %s is not supported", gcmMessage);
                    return false;
                }

                if (messageType == NotifyGcmMessage.MessageType.BANNER) {
                    handleBannerMessage(gcmMessage);
                    return true;
                } else if (messageType == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
                    requestBannerData();
                    return true;
                }
                return false;
            case SERVER_ACTION_RESULT:
                boolean result = false;
                ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                // A successful banner response is processed exactly like pushes, one
                // handleBannerMessage call per entry in banner_messages.
                if (response instanceof NotifyBannerResponse && response.isOk() && ((NotifyBannerResponse) response).banner_messages != null) {
                    for (NotifyGcmMessage notifyGcmMessage : ((NotifyBannerResponse) response).banner_messages) {
                        handleBannerMessage(notifyGcmMessage);
                    }
                    result = true;
                }
                // Any other InstanceApiResponse resumes a fetch deferred by requestBannerData, and
                // it counts as handled whether or not a fetch was pending.
                if (!result && response instanceof InstanceApiResponse) {
                    if (waitingFetchBannerData) {
                        waitingFetchBannerData = false;
                        requestBannerData();
                    }
                    result = true;
                }
                return result;
            case NOTIFY_BANNER_FETCH_DATA:
                requestBannerData();
                return true;
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String key = MessageBusUtils.getArg(message, String.class);
                NotifyBannerLogicData logicData = bannerData.get(key);
                NotifyBannerLogic logic = bannerItems.get(key);
                if (logicData != null && logic != null) {
                    // Both the stored entry and the live logic must exist; the stored copy is then
                    // replaced with the logic's current data so it is persisted. If either is
                    // missing, false is returned.
                    logicData = (NotifyBannerLogicData) logic.getData();
                    bannerData.put(key, logicData);
                    return true;
                }
                return false;
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE:
                // Copies the values first because removeBannerByMessage deletes from bannerItems
                // while the loop runs. Every banner is removed when the user id changes or a
                // signature is rejected.
                ArrayList<NotifyBannerLogic> bannerLogics = new ArrayList<>(bannerItems.values());
                for (NotifyBannerLogic bannerLogic: bannerLogics) {
                    removeBannerByMessage(bannerLogic.getData().getMessage());
                }
                return true;
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                // These types carry the id as the single argument, while the next group reads it
                // at argument index 0.
                id = MessageBusUtils.getArg(message, String.class);
                return dispatchToLogic(message, id);
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                id = MessageBusUtils.getArg(message, String.class, 0);
                return dispatchToLogic(message, id);
            case NOTIFY_MANAGER_ICON_ACTION:
                Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);
                // The id comes from the bundle's "notification_id" entry; a missing entry gives
                // null, which dispatchToLogic rejects.
                id = bundle.getString("notification_id");
                return dispatchToLogic(message, id);
            case NOTIFY_MANAGER_BANNER_SHOW:
                // Collects only banners whose state is LANDED, serializes them and passes the
                // result to the receiver. Their order follows HashMap iteration and is
                // unspecified.
                GcmMessageReceiver receiver = MessageBusUtils.getArg(message, GcmMessageReceiver.class, 0);
                BannerListSerializer serializer = MessageBusUtils.getArg(message, BannerListSerializer.class, 1);
                LinkedList<NotifyGcmMessage> messages = new LinkedList<>();
                for (NotifyBannerLogic item : bannerItems.values()) {
                    NotifyBannerLogicData data = (NotifyBannerLogicData) item.getData();
                    if (data.getState() == NotifyLogicStateEnum.LANDED) {
                        messages.add(data.getMessage());
                    }
                }
                receiver.onReceive(serializer.serialize(messages));
                return true;
        }
        return false;
    }

    /**
     * Returns the live container itself, and logs at error level on each call.
     */
    public NotifyBannerObjectContainer getBannerObjectContainer() {
        FileLog.e(TAG, "Use method *getBannerObjectContainer* only in debug!");
        return bannerData;
    }

    /**
     * Returns the live map and logs the same text as getBannerObjectContainer.
     */
    public Map<String, NotifyBannerLogic> getBannerLogics() {
        FileLog.e(TAG, "Use method *getBannerObjectContainer* only in debug!");
        return bannerItems;
    }

    public final boolean dispatchMessage(@NonNull Message message) {
        // With no banners the message is reported as not consumed.
        if (bannerItems.isEmpty()) return false;

        // Example: logics returning true, false, true give false. A logic that throws
        // IllegalContentException leaves the result unchanged and the loop goes on to the rest.
        boolean shouldRecycle = true;
        // Iterates over a snapshot, so changes to bannerItems while a logic handles the message do
        // not disturb the loop.
        LinkedList<NotifyBannerLogic> list = new LinkedList<>(bannerItems.values());
        for (NotifyBannerLogic item : list) {
            try {
                shouldRecycle &= item.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow(TAG, e, "Error while processing %s on message logic %s", message, item.getData().getKey());
            }
        }
        return shouldRecycle;
    }

    public final boolean dispatchToLogic(@NonNull Message message, String key) {
        // A null or empty key is rejected before the map lookup.
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        NotifyBannerLogic data = bannerItems.get(key);
        if (data == null) {
            FileLog.v(TAG, "Notification with id %s not found", key);
            return false;
        }

        try {
            return data.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow(TAG, e, "Error while processing %s on message logic %s", message, data.getData().getKey());
            return false;
        }
    }

    public final void addBannerLogic(NotifyBannerLogicData bannerLogicData) {
        try {
            // The logic is put into bannerItems before initialize, so if initialize throws,
            // removeBanner finds it and clears both bannerItems and bannerData.
            NotifyBannerLogic item = new NotifyBannerLogic(bannerLogicData, component);
            bannerItems.put(bannerLogicData.getKey(), item);
            item.initialize();
        } catch (Exception e) {
            // A failure is logged, counted as an "Invalid" event and the banner dropped; unlike
            // removeBannerByMessage, no NOTIFY_BANNER_REMOVE is posted.
            DebugUtils.safeThrow(TAG, e, "Failed to init notify banner logic %s (%s)", bannerLogicData.getKey(), bannerLogicData.getMessage().getMetadataString());

            eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid", null, bannerLogicData.getMessage().getMetadataString(), 1);
            removeBanner(bannerLogicData.getKey());
        }
    }

    public final void handleBannerMessage(NotifyGcmMessage notifyGcmMessage) {
        // A deleted message only removes the matching banner; nothing is stored for it.
        if (notifyGcmMessage.isDeleted()) {
            removeBannerByMessage(notifyGcmMessage);
            return;
        }

        // Если тайстемп не пришел, используем текущее время.
        if (notifyGcmMessage.timestamp == 0) {
            // A missing timestamp arrives as 0 and is replaced with the receive time.
            notifyGcmMessage.timestamp = System.currentTimeMillis();
        }
        NotifyBannerLogicData logicData = new NotifyBannerLogicData(notifyGcmMessage);
        // An id already stored counts as an update: NOTIFY_BANNER_REMOVE is posted for it and
        // "Updated" collected. The new data and logic then overwrite the old entries under the
        // same key.
        if (bannerData.contains(logicData.message.getMessageId())) {
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_BANNER_REMOVE, logicData.message.getMessageId()));
            eventManager.get().collectEvent("BannerStatus", "Updated", null, notifyGcmMessage.getMetadataString(), 1);
        } else {
            eventManager.get().collectEvent("BannerStatus", "Received", null, notifyGcmMessage.getMetadataString(), 1);
        }
        // Stored before the logic is built, so a failed logic start removes this entry again
        // through removeBanner.
        bannerData.put(logicData.message.getMessageId(), logicData);
        addBannerLogic(logicData);
    }

    public final boolean removeBanner(@NonNull String bannerId) {
        // bannerData is cleared only when a live logic existed for the id; otherwise nothing
        // changes and false is returned.
        if (bannerItems.remove(bannerId) != null) {
            bannerData.remove(bannerId);
            FileLog.v(TAG, "banner with id %s removed", bannerId);
            return true;
        }
        return false;
    }

    public final boolean removeBannerByMessage(@NonNull NotifyGcmMessage notifyGcmMessage) {
        FileLog.v(TAG, "Handle remove banner %s", notifyGcmMessage.getMessageId());
        // The bus notice and "Removed" event are sent only if a banner was actually removed; an
        // unknown id returns false silently.
        if (removeBanner(notifyGcmMessage.getMessageId())) {
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_BANNER_REMOVE, notifyGcmMessage.getMessageId()));
            eventManager.get().collectEvent("BannerStatus", "Removed", null, notifyGcmMessage.getMetadataString(), 1);
            return true;
        }
        return false;
    }

    public final void requestBannerData() {
        FileLog.v(TAG, "Handle request update banner");
        // While the instance secret is still pending, the fetch is parked: the flag is set, a
        // settings update is posted, and SERVER_ACTION_RESULT later calls this method again.
        if (settings.get().needToSendInstanceSecret()) {
            waitingFetchBannerData = true;
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
            FileLog.e(TAG, "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }

        // Requires a user id pair whose first element is non-empty; otherwise the request is
        // skipped and only logged.
        if (settings.get().getUserIdWithTime() != null && !TextUtils.isEmpty(settings.get().getUserIdWithTime().first)) {
            // Sends one id and banner timestamp per held banner, for example two banners give two
            // entries; the timestamp comes from the banner payload, not the message.
            ArrayList<RequestTimestamp> timestamps = new ArrayList<>(bannerItems.size());
            for (NotifyBannerLogic banner : bannerItems.values()) {
                NotifyGcmMessage message = banner.getData().getMessage();
                NotifyGcmMessage.Banner bannerMessage = message.banner;
                // A banner message without a banner payload is reported and left out of the
                // request rather than aborting it.
                if (bannerMessage == null) {
                    DebugUtils.safeThrow(TAG, new IllegalArgumentException(), "Not found Banner in Banner message %s", message.getMessageId());
                    continue;
                }
                timestamps.add(new RequestTimestamp(message.getMessageId(), bannerMessage.timestamp));
            }
            // The request is marked in settings before it is executed.
            settings.get().markBannerRequested();
            FileLog.v(TAG, "Request banner data with banners: %s", timestamps);
            Utils.safeExecute(TAG, executor.get(), actionFactory.get().createBannerRequest(timestamps));
        } else {
            FileLog.v(TAG, "Can't execute update banner without userid!");
        }
    }
}
