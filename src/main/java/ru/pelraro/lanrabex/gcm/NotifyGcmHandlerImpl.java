/*
 * Receives push messages from the message bus, filters them, records delivery events and forwards
 * each accepted message according to its type. initialize must run first, because it registers
 * this handler for GCM_MESSAGE_RECEIVED. handleMessage then keeps only messages for this server
 * id, parses the JSON and applies checks in a fixed order: empty id, instance mismatch, duplicate
 * and TTL. It records a batch event and then dispatches by type. The only shared state is the set
 * of seen message ids, which grows for the lifetime of the object.
 */
package ru.pelraro.lanrabex.gcm;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.notify.core.api.ApiPlugin;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyGcmHandlerImpl implements MessageHandler, ApiPlugin {
    private static final String TAG = "NotifyGcmHandler";
    /**
     * Ids of messages that passed the empty-id and instance checks. isDuplicate adds to this set,
     * and nothing shown removes entries, so a repeated id is rejected for as long as this handler
     * lives.
     */
    public final HashSet<String> alreadyReceived = new HashSet<String>();
    public final EventManager eventManager;
    public final MessageBus bus;
    public final NotifyResourceParams params;
    public final Lazy<InstanceData> config;
    public final Lazy<NotifyApiSettings> settings;
    public final Lazy<ActionExecutor> executor;
    public final Lazy<NotifyRequestFactory> actionFactory;

    @Inject
    public NotifyGcmHandlerImpl(@NonNull MessageBus bus,
                                @NonNull NotifyResourceParams params,
                                @NonNull EventManager eventManager,
                                @NonNull Lazy<InstanceData> configuration,
                                @NonNull Lazy<NotifyApiSettings> settings,
                                @NonNull Lazy<ActionExecutor> executor,
                                @NonNull Lazy<NotifyRequestFactory> actionFactory) {

        this.bus = bus;
        this.params = params;
        this.eventManager = eventManager;
        this.config = configuration;
        this.settings = settings;
        this.executor = executor;
        this.actionFactory = actionFactory;
    }

    @Override
    public void initialize() {
        // This is the only type registered, so handleMessage returns false for anything else.
        bus.register(Collections.singletonList(BusMessageType.GCM_MESSAGE_RECEIVED), this);
    }

    /**
     * Events for a message flagged to send immediately get priority 5, and other messages get 1.
     * Error paths pass null, so they also get 5.
     */
    public static int getPriority(@Nullable NotifyGcmMessage message) {
        if (message == null) {
            return 5;
        }
        return message.isSendEventsImmediately()
                ? 5
                : 1;
    }

    /**
     * Argument 0 of the bus message is the server id and argument 1 is the JSON text. The method
     * returns true once the server id matches, even if the message is then dropped or fails, so
     * the message counts as consumed. It returns false otherwise.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        BusMessageType type = MessageBusUtils.getType(msg, TAG);
        switch (type) {
            case GCM_MESSAGE_RECEIVED:
                String serverId = MessageBusUtils.getArg(msg, String.class, 0);
                if (params.getServerId().equals(serverId)) {
                    String content = MessageBusUtils.getArg(msg, String.class, 1);
                    FileLog.v(TAG, "gcm message received: %s", content);
                    try {
                        NotifyGcmMessage message = JsonParser.fromJson(content, NotifyGcmMessage.class);
                        // Order matters: isDuplicate records the id as a side effect. A message
                        // rejected for an empty id or a wrong instance is therefore never marked
                        // as seen. A message that later fails the TTL check is already marked, so
                        // a resend with the same id is treated as a duplicate.
                        if (hasEmptyMeta(message)) {
                            FileLog.e(TAG, "notification with empty id");
                            return true;
                        }
                        if (isInstanceIdMismatch(message)) {
                            FileLog.e(TAG, "notification with not matched instance id");
                            return true;
                        }
                        if (isDuplicate(message)) {
                            FileLog.d(TAG, "notification dropped as a duplicate");
                            return true;
                        }
                        // An expired message is dropped unless show_expired is exactly 1. If
                        // getNotification throws here, the message is dropped quietly instead of
                        // reaching the FormatError branch.
                        if (isTtlExpired(message)) {
                            FileLog.e(TAG, "notification ttl expired");
                            // an expired message is shown only when the notification asks for it
                            try {
                                Integer showExpired = message.getNotification().show_expired;
                                if (showExpired == null || showExpired.intValue() != 1) {
                                    return true;
                                }
                            } catch (NotifyGcmMessage.IllegalContentException e) {
                                return true;
                            }
                            FileLog.d(TAG, "notification ttl expired, but silent show expired true");
                        }
                        // remember when the message was received
                        message.timestamp = System.currentTimeMillis();

                        // This batch event is recorded for every accepted message before type
                        // dispatch, so it is logged even when the type branch later throws.
                        HashMap initialParams = new HashMap();
                        initialParams.put("PushReceivedType", message.getType());
                        initialParams.put("PushStatus", "Delivered");
                        eventManager.collectEventBatch(initialParams, message.getMetadataString(), getPriority(message));

                        // PING records PingReceived and asks for an immediate settings update.
                        // FETCH_CONTENT asks for an in-app data fetch. The remaining types are
                        // delegated to their own methods. An unknown type throws, which the
                        // Throwable branch below turns into a GeneralError event.
                        switch (message.getType()) {
                            case PING:
                                FileLog.v(TAG, "process ping message: %s", content);
                                eventManager.collectEvent("PushStatus", "PingReceived", null, message.getMessageId(), getPriority(message));
                                bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
                                break;
                            case NOTIFICATION:
                                processNotification(message);
                                break;
                            case FETCH_CONTENT:
                                bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_FETCH_DATA, null));
                                break;
                            case INAPP:
                                processInapp(message);
                                break;
                            case BANNER:
                                processBanner(message);
                                break;
                            default:
                                throw new IllegalArgumentException("unexpected message type " + message.getType());
                        }
                    } catch (NotifyGcmMessage.IllegalContentException e) {
                        FileLog.e(TAG, "failed to process server notification with illegal format", e);
                        eventManager.collectEvent("PushStatus", "FormatError", null, null, getPriority(null));
                    } catch (JsonParseException e) {
                        FileLog.e(TAG, "failed to process server notification with unexpected json", e);
                        eventManager.collectEvent("PushStatus", "JsonError", null, null, getPriority(null));
                    } catch (Throwable e) {
                        DebugUtils.safeThrow(TAG, "failed to process server notification", e);
                        eventManager.collectEvent("PushStatus", "GeneralError", null, null, getPriority(null));
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Records Delivered and, when the message asks for it, sends a delivery report to the server.
     * It then posts the message back on the bus for further handling. processBanner follows the
     * same steps.
     */
    public final void processInapp(@NonNull NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v(TAG, "process inapp");
        eventManager.collectEvent("PushStatus", "Delivered", null, message.getMetadataString(), getPriority(message));

        // report delivery status if required
        if (message.isPushStatusRequired()) {
            reportDeliveryStatus(message, "Delivered");
        }

        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }

    public final void processBanner(@NonNull NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v(TAG, "process banner");
        eventManager.collectEvent("PushStatus", "Delivered", null, message.getMetadataString(), getPriority(message));

        // report delivery status if required
        if (message.isPushStatusRequired()) {
            reportDeliveryStatus(message, "Delivered");
        }

        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }

    /**
     * An empty or null message id is recorded as EmptyMeta without metadata. The caller then drops
     * the message.
     */
    public final boolean hasEmptyMeta(@NonNull NotifyGcmMessage message) {
        if (TextUtils.isEmpty(message.getMessageId())) {
            eventManager.collectEvent("PushStatus", "EmptyMeta", null, null, getPriority(null));
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the message carries an instance_id that differs from the local
     * instance id. A mismatch is recorded as InstanceNotMatched.
     */
    public final boolean isInstanceIdMismatch(@NonNull NotifyGcmMessage message) {
        // skip validation when the message has no instance_id
        if (TextUtils.isEmpty(message.instance_id)) {
            return false;
        }
        // client's and server's instance ids must be the same
        if (!TextUtils.equals(message.instance_id, config.get().getId())) {
            eventManager.collectEvent("PushStatus", "InstanceNotMatched", null, message.getMetadataString(), getPriority(message));
            return true;
        }
        return false;
    }

    /**
     * HashSet.add returns false when the id is already present. For example, the first message
     * with id "a" is added and passes, while a second one with id "a" is recorded as Duplicate and
     * dropped.
     */
    public final boolean isDuplicate(@NonNull NotifyGcmMessage message) {
        if (!alreadyReceived.add(message.getMessageId())) {
            eventManager.collectEvent("PushStatus", "Duplicate", null, message.getMetadataString(), getPriority(message));
            return true;
        }
        return false;
    }

    /**
     * A message without a ttl never expires. Otherwise the settings compare issue_time and ttl,
     * and a false result is recorded as TtlExpired.
     */
    public final boolean isTtlExpired(@NonNull NotifyGcmMessage message) {
        if (message.ttl == null) {
            return false;
        }
        // A false result from validateServerTTL for this issue time and ttl counts as expired.
        if (!settings.get().validateServerTTL(message.issue_time, message.ttl.longValue())) {
            eventManager.collectEvent("PushStatus", "TtlExpired", null, message.getMetadataString(), getPriority(message));
            return true;
        }
        return false;
    }

    /**
     * Builds a push-status request from the message metadata, the given status and the current
     * time converted to a server timestamp. It runs the request on the executor through
     * Utils.safeExecute. The lazy dependencies are first resolved here.
     */
    public final void reportDeliveryStatus(@NonNull NotifyGcmMessage message, @NonNull String status) {
        Utils.safeExecute(TAG, executor.get(), actionFactory.get().createPushStatusRequest(
                message.getMetadataString(),
                status,
                settings.get().convertToServerTimeStamp(System.currentTimeMillis())
        ));
    }

    /**
     * Picks the landing with findLanding from the toast's own landing and the notification's
     * landing, then records its type as PushReceivedLandingType. getNotification and getToast may
     * throw IllegalContentException, which propagates to handleMessage and is recorded there as
     * FormatError.
     */
    public final void processNotification(@NonNull NotifyGcmMessage notificationMessage) throws NotifyGcmMessage.IllegalContentException {
        FileLog.v(TAG, "process notification");
        NotifyGcmMessage.Notification notification = notificationMessage.getNotification();
        NotifyGcmMessage.Notification.Toast toast = notification.getToast();
        NotifyGcmMessage.Notification.Landing landing = NotifyGcmMessage.Notification.findLanding(toast.landing, notification.getLanding());
        eventManager.collectEvent("PushReceivedLandingType", landing.getType(), null, notificationMessage.getMetadataString(), getPriority(notificationMessage));

        // report delivery status if required
        if (notificationMessage.isPushStatusRequired()) {
            reportDeliveryStatus(notificationMessage, "Delivered");
        }

        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, notificationMessage));
    }
}
