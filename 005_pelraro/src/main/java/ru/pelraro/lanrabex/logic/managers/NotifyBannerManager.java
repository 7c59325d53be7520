/*
 * Keeps the app's notification banners: each banner message becomes a BannerLogic in the in-memory
 * bannerItems map and a NotifyBannerLogicData in the persisted bannerData container. Bus messages
 * arrive through handleMessage, which only acts while the banner setting is on. handleMessage
 * either refreshes banners from the server, adds, updates or removes banners, or forwards the
 * message to one banner logic or to all of them. Server results and pushed messages both pass
 * through handleBannerMessage. The waitingFetchBannerData flag links a fetch that fetchBannerData
 * postponed to the instance API response that later resumes it.
 */
package ru.pelraro.lanrabex.logic.managers;

import component.NotifyComponent;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import bannerlogic.BannerLogic;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import requestfactory.RequestActionFactory;

import callbacks.ListResultFilter;
import callbacks.ResultCallback;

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

    private static final String NOTIFY_BANNER_TAG = "NotifyBannerManager";
    /**
     * Setting key read on every message; while it is false, handleMessage logs and returns false
     * for every message type.
     */
    private static final String NOTIFY_USE_BANNER = "notify_use_banner";

    @NonNull
    public final NotifyBannerObjectContainer bannerData;
    @NonNull
    public final NotifyComponent component;
    @NonNull
    public final Map<String, BannerLogic> bannerItems = new HashMap<>();
    @NonNull
    public final MessageBus bus;
    @NonNull
    public final ApplicationModule.ApplicationStartConfig config;
    @NonNull
    public final Lazy<NotifyApiSettings> settings;
    @NonNull
    public final Lazy<ActionExecutor> executor;
    @NonNull
    public final Lazy<RequestActionFactory> actionFactory;
    @NonNull
    public final Lazy<EventManager> eventManager;

    @Inject
    public NotifyBannerManager(@NonNull MessageBus bus,
                               @NonNull Lazy<ActionExecutor> executor,
                               @NonNull Lazy<RequestActionFactory> actionFactory,
                               @NonNull Lazy<NotifyApiSettings> settings,
                               @NonNull Lazy<EventManager> eventManager,
                               @NonNull ApplicationModule.ApplicationStartConfig config,
                               @NonNull KeyValueStorage storage,
                               @NonNull NotifyComponent component) {
        this.bus = bus;
        this.executor = executor;
        this.actionFactory = actionFactory;
        this.settings = settings;
        this.config = config;
        this.bannerData = new NotifyBannerObjectContainer(storage);
        this.component = component;
        this.eventManager = eventManager;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Extended message tracing is only used in debug mode.
        final MessageBusUtils.TraceType traceType = config.isDebugMode()
                ? MessageBusUtils.TraceType.EXTENDED : MessageBusUtils.TraceType.NONE;
        final BusMessageType msg = MessageBusUtils.getType(message, NOTIFY_BANNER_TAG, traceType);
        if (settings.get().getBooleanSetting(NOTIFY_USE_BANNER)) {
            switch (msg) {
                case SERVER_ACTION_RESULT:
                    // Set only after a banner response has been processed; a failed or non-banner
                    // response falls through to the instance-response check below.
                    boolean success = false;
                    final ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                    if (response instanceof NotifyBannerResponse && response.isOk()) {
                        final NotifyBannerResponse bannerResponse = (NotifyBannerResponse) response;
                        final List<NotifyGcmMessage> bannerMessages = bannerResponse.banner_messages;
                        // A banner response whose list is null counts as not handled, so it also
                        // reaches the instance-response check.
                        if (bannerMessages != null) {
                            for (NotifyGcmMessage bannerMessage : bannerMessages) {
                                handleBannerMessage(bannerMessage);
                            }
                            success = true;
                        }
                    }
                    if (!success) {
                        if (response instanceof InstanceApiResponse) {
                            // The flag is cleared before retrying, so if the secret is still
                            // pending, fetchBannerData sets it again and requests another settings
                            // update.
                            if (waitingFetchBannerData) {
                                waitingFetchBannerData = false;
                                fetchBannerData();
                            }
                            success = true;
                        }
                        if (!success) {
                            // Other server results are left to other handlers by returning false.
                            return false;
                        }
                    }
                    return true;
                case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                    final NotifyGcmMessage gcmMessage = MessageBusUtils.getArg(message, NotifyGcmMessage.class);
                    FileLog.v(NOTIFY_BANNER_TAG, "handle message %s", gcmMessage);
                    final NotifyGcmMessage.ContentType contentType;
                    // An unsupported content type is logged and returns false, so the message
                    // stays unhandled here.
                    try {
                        contentType = gcmMessage.getContentType();
                    } catch (NotifyGcmMessage.IllegalContentException e) {
                        FileLog.d(NOTIFY_BANNER_TAG, "This type %s is not supported", gcmMessage);
                        return false;
                    }
                    if (contentType == NotifyGcmMessage.ContentType.BANNER) {
                        handleBannerMessage(gcmMessage);
                    } else if (contentType == NotifyGcmMessage.ContentType.FETCH_CONTENT) {
                        fetchBannerData();
                    } else {
                        return false;
                    }
                    return true;
                case APP_STATE_TRACKER_APP_OPENED:
                    if (settings.get().shouldFetchBannerOnAppOpen()) {
                        fetchBannerData();
                        return true;
                    }
                    return false;
                case NOTIFY_API_CHANGE_USER_ID:
                case NOTIFY_INCORRECT_SIGNATURE:
                    // The values are copied first because handleRemoveBanner removes entries from
                    // bannerItems while the loop runs; each removal also posts
                    // NOTIFY_BANNER_REMOVE and records a Removed event.
                    final List<BannerLogic> list = new ArrayList<>(bannerItems.values());
                    for (final BannerLogic item : list) {
                        handleRemoveBanner(item.data.message);
                    }
                    return true;
                case NOTIFY_DOWNLOAD_BATCH:
                    return dispatchMessage(message);
                case NOTIFY_MANAGER_ICON_ACTION:
                    final Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);
                    // The target id is read from the bundle key notification_id; a missing or
                    // empty id makes dispatchMessageToBanner return false.
                    return dispatchMessageToBanner(message, bundle.getString("notification_id"));
                case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
                case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                    return dispatchMessageToBanner(message, MessageBusUtils.getArg(message, String.class));
                case NOTIFY_STATE_SWITCH:
                case NOTIFY_STATE_DELAYED_MESSAGE:
                case NOTIFY_MANAGER_REQUEST_DATA:
                    // For these types the banner id is the string argument at index 0.
                    return dispatchMessageToBanner(message, MessageBusUtils.getArg(message, String.class, 0));
                case NOTIFY_BANNER_FETCH_DATA:
                    fetchBannerData();
                    return true;
                case NOTIFY_BANNER_REMOVE:
                    // The remove notice that this class posts itself is broadcast to every banner
                    // logic.
                    return dispatchMessage(message);
                case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                    final String itemId = MessageBusUtils.getArg(message, String.class);
                    final NotifyBannerLogicData logicData = bannerData.get(itemId);
                    final BannerLogic logic = bannerItems.get(itemId);
                    // Stored data is overwritten with the live logic's data only when both a
                    // stored and a live entry exist for the id; otherwise the break leads to the
                    // final return false.
                    if (logicData != null && logic != null) {
                        bannerData.put(itemId, (NotifyBannerLogicData) logic.data);
                        return true;
                    }
                    break;
                case NOTIFY_MANAGER_BANNER_SHOW:
                    // The callback is argument 0 and the filter argument 1; only LANDED banners
                    // are collected, in HashMap iteration order, and the callback runs
                    // synchronously before returning.
                    final ResultCallback callback = MessageBusUtils.getArg(message, ResultCallback.class, 0);
                    final ListResultFilter filter = MessageBusUtils.getArg(message, ListResultFilter.class, 1);
                    final List<NotifyGcmMessage> messages = new LinkedList<>();
                    for (final BannerLogic bannerLogic : bannerItems.values()) {
                        final NotifyBannerLogicData bannerLogicData = (NotifyBannerLogicData) bannerLogic.data;
                        if (bannerLogicData.getState() == NotifyLogicStateEnum.LANDED) {
                            messages.add(bannerLogicData.message);
                        }
                    }
                    callback.onResult(filter.filter(messages));
                    return true;
                default:
                    return false;
            }
        } else {
            FileLog.v(NOTIFY_BANNER_TAG, "Disable banner. Stop handleMessage " + msg.name());
        }
        return false;
    }

    // Set when a fetch was postponed until the instance secret has been sent
    public boolean waitingFetchBannerData = false;

    /**
     * Returns false when there are no banners; otherwise it returns the AND of every logic's
     * result, e.g. true, false, true gives false. The non-short-circuit & lets every logic receive
     * the message. A logic that throws IllegalContentException is reported and leaves the result
     * unchanged.
     */
    public final boolean dispatchMessage(@NonNull final Message message) {
        if(bannerItems.isEmpty()){
            return false;
        }
        boolean result = true;
        // A snapshot of the values, so the loop is unaffected if bannerItems changes while it
        // runs.
        final List<BannerLogic> logicList = new LinkedList<>(bannerItems.values());
        for (final BannerLogic logic : logicList) {
            try {
                final boolean messageResult = logic.processMessage(message);
                result = result & messageResult;
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow(NOTIFY_BANNER_TAG, e, "Error while processing %s on message logic %s", message, logic.data.getKey());
            }
        }
        return result;
    }

    /**
     * Sends the message to a single banner logic; a null, empty or unknown id returns false, and
     * an unknown id is logged.
     */
    public final boolean dispatchMessageToBanner(@NonNull final Message message, final String id){
        if(TextUtils.isEmpty(id)){
            return false;
        }
        final BannerLogic logic = bannerItems.get(id);
        if(logic == null){
            FileLog.v(NOTIFY_BANNER_TAG,"Notification with id %s not found", id);
            return false;
        }
        try {
            return logic.processMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow(NOTIFY_BANNER_TAG, e, "Error while processing %s on message logic %s", message, logic.data.getKey());
            return false;
        }
    }

    /**
     * Creates the logic, registers it under logicData.getKey() and initializes it. Any exception
     * is reported, counted as an Invalid error event and followed by removeBanner on the same key.
     * The logic is put in the map before initialize runs, so removeBanner can undo a failed
     * initialization.
     */
    public final void initBanner(final NotifyBannerLogicData logicData) {
        try {
            final BannerLogic logic = new BannerLogic(logicData, component);
            bannerItems.put(logicData.getKey(), logic);
            logic.initialize();
        } catch (Exception e) {
            DebugUtils.safeThrow(NOTIFY_BANNER_TAG, e, "Failed to init notify banner logic %s (%s)", logicData.getKey(), logicData.message.getStatisticKey());
            eventManager.get().collectEvent("NotifyMessageErrorType", "Invalid", null ,logicData.message.getStatisticKey(), 1);
            removeBanner(logicData.getKey());
        }
    }

    public final void handleBannerMessage(NotifyGcmMessage message) {
        // Only deleted equal to 1 means removal; null or any other value is treated as an add or
        // update.
        final boolean isRemoved = message.deleted != null && message.deleted == 1;
        if (isRemoved) {
            handleRemoveBanner(message);
        } else {
            // A zero timestamp is replaced with the current time before the data object is built.
            if (message.timestamp == 0) {
                message.timestamp = System.currentTimeMillis();
            }
            final NotifyBannerLogicData logicData = new NotifyBannerLogicData(message);
            // A known id counts as an update: a remove notice for that id is posted and an Updated
            // event recorded. Then put overwrites the stored entry and initBanner replaces the
            // live one.
            if (bannerData.contains(logicData.message.getId())) {
                bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_BANNER_REMOVE, logicData.message.getId()));
                eventManager.get().collectEvent("BannerStatus", "Updated", null ,message.getStatisticKey(), 1);
            } else {
                eventManager.get().collectEvent("BannerStatus", "Received", null ,message.getStatisticKey(), 1);
            }
            bannerData.put(logicData.message.getId(),logicData);
            initBanner(logicData);
        }
    }

    /**
     * Removes the key from bannerItems and, only if it was present there, from bannerData; returns
     * whether anything was removed.
     */
    public final boolean removeBanner(@NonNull final String key){
        if (bannerItems.remove(key) != null) {
            bannerData.remove(key);
            FileLog.v(NOTIFY_BANNER_TAG, "banner with id %s removed", key);
            return true;
        }
        return false;
    }

    /**
     * A second removal of the same id finds nothing, so it posts no notice, records no event and
     * returns false.
     */
    public final boolean handleRemoveBanner(@NonNull final NotifyGcmMessage message) {
        FileLog.v(NOTIFY_BANNER_TAG, "Handle remove banner %s", message.getId());
        if (removeBanner(message.getId())) {
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_BANNER_REMOVE, message.getId()));
            eventManager.get().collectEvent("BannerStatus", "Removed", null ,message.getStatisticKey(), 1);
            return true;
        }
        return false;
    }

    /**
     * Pending instance secret: the fetch is deferred by setting the flag and asking for a settings
     * update. Without a non-empty user id nothing is requested.
     */
    public final void fetchBannerData() {
        FileLog.v(NOTIFY_BANNER_TAG, "Handle request update banner");
        if (settings.get().isInstanceSecretPending()) {
            waitingFetchBannerData = true;
            bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
            FileLog.e(NOTIFY_BANNER_TAG, "Instance secret need to send. When instance secret send, retry fetch");
        } else if (settings.get().getUserIdPair() != null && !TextUtils.isEmpty(settings.get().getUserIdPair().first)) {
            // Sends each known banner's id with its banner timestamp. A message without a banner
            // is reported and skipped, so two banners, one lacking a banner, give one entry. With
            // no banners an empty list is still sent.
            final List<RequestTimestamp> params = new ArrayList<>(bannerItems.size());
            for (final BannerLogic item : bannerItems.values()) {
                final NotifyGcmMessage message = item.data.message;
                final NotifyGcmMessage.Banner banner = message.banner;
                if (banner == null) {
                    DebugUtils.safeThrow(NOTIFY_BANNER_TAG, new IllegalArgumentException(), "Not found Banner in Banner message %s", message.getId());
                    continue;
                }
                params.add(new RequestTimestamp(message.getId(), banner.timestamp));
            }
            // The request is marked in settings before the request action is built and executed.
            settings.get().markBannerRequested();
            FileLog.v(NOTIFY_BANNER_TAG, "Request banner data with banners: %s", params);
            Utils.safeExecute(NOTIFY_BANNER_TAG, executor.get(), this.actionFactory.get().createBannerRequest(params));
        } else {
            FileLog.v(NOTIFY_BANNER_TAG, "Can't execute update banner without userid!");
        }
    }
}
