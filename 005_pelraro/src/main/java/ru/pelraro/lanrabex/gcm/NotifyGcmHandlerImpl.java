/*
 * Receives server push messages from the message bus, filters and validates them, records status
 * events, and routes each message by its type. After initialize registers for
 * GCM_MESSAGE_RECEIVED, handleMessage drops messages from another sender, parses the JSON text,
 * and runs four checks in a fixed order: empty id, instance mismatch, duplicate, then TTL expiry.
 * Each check can record an event and send a push status action. A message that passes is
 * timestamped and recorded as delivered, then re-posted on the bus, turned into a fetch or
 * settings-update request, or sent as an application broadcast. The set of seen ids lives across
 * calls, and format, JSON and other failures are caught and recorded as error events.
 */
package ru.pelraro.lanrabex.gcm;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.Utils;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyGcmHandlerImpl implements NotifyGcmHandler, MessageHandler {

    private static final String TAG = "NotifyGcmHandler";

    /**
     * Ids of every message that passed the empty-id and instance checks. The set is private, and
     * the shown code only adds to it and never removes from it, so it grows with each distinct id
     * for the lifetime of this object.
     */
    @NonNull
    private final HashSet<String> alreadyReceived = new HashSet<String>();
    @NonNull
    private final MessageBus bus;
    @NonNull
    private final NotifyResourceParams params;
    @NonNull
    private final EventManager eventManager;
    /**
     * The Lazy wrappers are resolved only on their first get() call. For example, the executor and
     * request factory are not created until some message actually needs a status action.
     */
    @NonNull
    private final Lazy<InstanceData> config;
    @NonNull
    private final Lazy<NotifyApiSettings> settings;
    @NonNull
    private final Lazy<ActionExecutor> executor;
    @NonNull
    private final Lazy<NotifyRequestFactory> actionFactory;

    @Inject
    NotifyGcmHandlerImpl(
            @NonNull final MessageBus bus, @NonNull final NotifyResourceParams params,
            @NonNull final EventManager eventManager, @NonNull final Lazy<InstanceData> config,
            @NonNull final Lazy<NotifyApiSettings> settings, @NonNull final Lazy<ActionExecutor> executor,
            @NonNull final Lazy<NotifyRequestFactory> actionFactory) {
        this.bus = bus;
        this.params = params;
        this.eventManager = eventManager;
        this.config = config;
        this.settings = settings;
        this.executor = executor;
        this.actionFactory = actionFactory;
    }

    @Override
    public void initialize() {
        // Only this one bus type is subscribed, which matches the single handled case in
        // handleMessage.
        this.bus.register(Collections.singletonList(BusMessageType.GCM_MESSAGE_RECEIVED), this);
    }

    @Override
    public boolean handleMessage(@NonNull final Message msg) {
        final BusMessageType msgType = MessageBusUtils.getType(msg, TAG);
        switch (msgType) {
            case GCM_MESSAGE_RECEIVED: {
                // The first bus argument is the sender id. Calling equals on the configured server
                // id means a null sender simply fails the comparison. Returning false leaves the
                // message marked as not handled by this class.
                final String senderId = MessageBusUtils.getArg(msg, String.class, 0);
                if (!params.getServerId().equals(senderId)) {
                    // ignore gcm message with another sender id
                    return false;
                }

                final String messageText = MessageBusUtils.getArg(msg, String.class, 1);
                FileLog.v(TAG, "gcm message received: %s", messageText);
                try {
                    // A malformed payload throws JsonParseException here, which the catch below
                    // records as a JsonError event.
                    final NotifyGcmMessage message = JsonParser.fromJson(messageText, NotifyGcmMessage.class);
                    // The order of the checks matters. The duplicate check reads the message id,
                    // so empty ids are rejected before it. A message for another instance stops
                    // before the duplicate check, so its id never enters alreadyReceived. An
                    // expired message has already passed the duplicate check, so a repeat of it is
                    // reported as Duplicate, not TtlExpired.
                    final boolean internalError = checkInternalError(message);
                    if (internalError) {
                        FileLog.e(TAG, "notification with empty id");
                    } else {
                        final boolean instanceBlocked = checkInstanceError(message);
                        if (instanceBlocked) {
                            FileLog.e(TAG, "notification with not matched instance id");
                        } else {
                            final boolean duplicated = checkDuplicated(message);
                            if (duplicated) {
                                FileLog.d(TAG, "notification dropped as a duplicate");
                            } else {
                                // An expired message still returns true as handled, but no
                                // delivered event is recorded. It goes on only if it is a
                                // NOTIFICATION whose show_expired equals 1.
                                final boolean expired = checkTtlExpired(message);
                                if (expired) {
                                    FileLog.e(TAG, "notification ttl expired");
                                    try {
                                        if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                                            // silent ignore expired message
                                            return true;
                                        }
                                        // A missing notification body throws
                                        // IllegalContentException, which the nested catch turns
                                        // into a silent drop instead of a FormatError.
                                        final NotifyGcmMessage.Notification expiredNotification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                        if (expiredNotification.show_expired == null || expiredNotification.show_expired != 1) {
                                            // silent ignore expired message
                                            return true;
                                        } else {
                                            FileLog.d(TAG, "notification ttl expired, but silent show expired true");
                                        }
                                    } catch (final NotifyGcmMessage.IllegalContentException e) {
                                        // silent ignore expired message
                                        return true;
                                    }
                                }
                                // The local receive time overwrites any timestamp that came in the
                                // parsed payload.
                                message.timestamp = System.currentTimeMillis();

                                final Map<String, Object> batch = new HashMap<>();
                                // A null type throws here, before any delivered event is recorded,
                                // and ends in the FormatError catch below.
                                if (message.type == null) {
                                    throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                                }
                                batch.put("PushReceivedType", message.type);
                                batch.put("PushStatus", "Delivered");
                                // The last argument is 5 when send_events_immediately equals 1,
                                // and 1 otherwise. For example, null gives 1, 1 gives 5 and 2
                                // gives 1. The same rule is used for every event tied to this
                                // message.
                                eventManager.collectEventBatch(batch, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);

                                if (message.type == null) {
                                    throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                                }
                                switch (message.type) {
                                    case NOTIFICATION: {
                                        FileLog.v(TAG, "process notification");
                                        final NotifyGcmMessage.Notification notification = NotifyGcmMessage.requireValue(message.notification, "Notification");
                                        // requireObject returns an untyped value, so it is cast to
                                        // the toast type and, on the next line, to a raw Map of
                                        // landings.
                                        final NotifyGcmMessage.Notification.Toast toast = (NotifyGcmMessage.Notification.Toast) NotifyGcmMessage.requireObject(notification.toast, "Toast");
                                        final Map landings = (Map) NotifyGcmMessage.requireObject(notification.landing, "LandingMap");
                                        // The landing is resolved from the toast's landing field
                                        // and the landing map. Its type must be present before the
                                        // landing-type event is recorded.
                                        final NotifyGcmMessage.Notification.Landing landingRaw = NotifyGcmMessage.Notification.findLandingRaw(toast.landing, landings);
                                        if (landingRaw.type == null) {
                                            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
                                        }
                                        eventManager.collectEvent("PushReceivedLandingType", landingRaw.type, null, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);

                                        // A delivered status action goes to the server only when
                                        // push_status_required equals 1. The time is converted
                                        // with convertToServerTimeStamp before it is sent.
                                        if (message.push_status_required != null && message.push_status_required == 1) {
                                            Utils.safeExecute(TAG, NotifyGcmHandlerImpl.this.executor.get(),
                                                    NotifyGcmHandlerImpl.this.actionFactory.get().createPushStatusAction(
                                                            getMetadata(message), "Delivered",
                                                            NotifyGcmHandlerImpl.this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                                            );
                                        }

                                        // The parsed message, with its new timestamp, is handed on
                                        // through the bus for later display handling.
                                        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
                                        break;
                                    }
                                    case INAPP: {
                                        FileLog.v(TAG, "process inapp");
                                        // In-app messages record an extra PushStatus Delivered
                                        // event on top of the batch recorded above.
                                        eventManager.collectEvent("PushStatus", "Delivered", null, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);

                                        if (message.push_status_required != null && message.push_status_required == 1) {
                                            Utils.safeExecute(TAG, NotifyGcmHandlerImpl.this.executor.get(),
                                                    NotifyGcmHandlerImpl.this.actionFactory.get().createPushStatusAction(
                                                            getMetadata(message), "Delivered",
                                                            NotifyGcmHandlerImpl.this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                                            );
                                        }

                                        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
                                        break;
                                    }
                                    // The fetch-content type carries no payload and sends no
                                    // status action. It only signals on the bus that in-app data
                                    // should be fetched.
                                    case FETCH_CONTENT: {
                                        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_FETCH_DATA, null));
                                        break;
                                    }
                                    case DIRECT: {
                                        FileLog.v(TAG, "process direct push");
                                        final NotifyGcmMessage.Direct directPush = NotifyGcmMessage.requireValue(message.direct, "Direct");
                                        // This local map shadows the params field for the rest of
                                        // this case block.
                                        final Map<String, Object> params = new HashMap<>();
                                        params.put("direct_push_payload", NotifyGcmMessage.requireValue(directPush.content, "Content"));
                                        params.put("direct_push_id", getMessageId(message));
                                        // The payload and message id are passed under fixed keys
                                        // to an application broadcast. Its boolean result decides
                                        // whether the next event says Handled or Unhandled.
                                        final boolean handled = config.get().sendApplicationBroadcast("ru.pelraro.lanrabex.direct_push", params);
                                        FileLog.d(TAG, "direct push handled result: %s", handled);
                                        eventManager.collectEvent("DirectPushStatus", handled ? "Handled" : "Unhandled", null, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);

                                        // Unlike the notification and in-app cases, a direct push
                                        // always sends a delivered status action. This matches
                                        // shouldReportStatus, which treats DIRECT as always
                                        // reported.
                                        Utils.safeExecute(TAG, NotifyGcmHandlerImpl.this.executor.get(),
                                                NotifyGcmHandlerImpl.this.actionFactory.get().createPushStatusAction(
                                                        getMetadata(message), "Delivered",
                                                        NotifyGcmHandlerImpl.this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                                        );

                                        break;
                                    }
                                    case PING: {
                                        FileLog.v(TAG, "process ping message: %s", messageText);

                                        eventManager.collectEvent("PushStatus", "PingReceived", null, getMessageId(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);
                                        // A ping records its own event and asks the settings
                                        // component, through the bus, to update at once.
                                        bus.post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
                                        break;
                                    }
                                    default:
                                        // Reaching this branch throws IllegalArgumentException,
                                        // which the Throwable catch records as GeneralError.
                                        throw new IllegalArgumentException("unexpected message type " + message.type);
                                }
                            }
                        }
                    }
                } catch (final NotifyGcmMessage.IllegalContentException e) {
                    // Error events carry no metadata and always use 5 as the last argument,
                    // whatever the message's send_events_immediately value.
                    FileLog.e(TAG, "failed to process server notification with illegal format", e);
                    eventManager.collectEvent("PushStatus", "FormatError", null, null, 5);
                } catch (final JsonParseException e) {
                    FileLog.e(TAG, "failed to process server notification with unexpected json", e);
                    eventManager.collectEvent("PushStatus", "JsonError", null, null, 5);
                } catch (final Throwable t) {
                    DebugUtils.safeThrow(TAG, "failed to process server notification", t);
                    eventManager.collectEvent("PushStatus", "GeneralError", null, null, 5);
                }
                // True is returned for every message from the matching sender, even after an
                // error, so the bus sees it as consumed.
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * A message without ttl never expires. Otherwise validateServerTTL compares the issue_time and
     * ttl. A false result records a TtlExpired event and, when shouldReportStatus allows, sends a
     * TtlExpired status action.
     */
    private boolean checkTtlExpired(@NonNull final NotifyGcmMessage message) {
        boolean expired = false;
        if (message.ttl != null) {
            final NotifyApiSettings settings = this.settings.get();
            if (!settings.validateServerTTL(message.issue_time, message.ttl)) {
                expired = true;
                eventManager.collectEvent("PushStatus", "TtlExpired", null, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);
                if (shouldReportStatus(message)) {
                    Utils.safeExecute(TAG, this.executor.get(),
                            this.actionFactory.get().createPushStatusAction(getMetadata(message), "TtlExpired",
                                    this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                    );
                }
            }
        }
        return expired;
    }

    /**
     * HashSet.add both tests and records the id, so the first sighting returns false here and
     * stores it, and any later message with the same id returns true. Callers must run
     * checkInternalError first so that an empty id is never stored.
     */
    private boolean checkDuplicated(@NonNull final NotifyGcmMessage message) {
        boolean duplicated = false;
        if (!this.alreadyReceived.add(getMessageId(message))) {
            duplicated = true;
            eventManager.collectEvent("PushStatus", "Duplicate", null, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);
            if (shouldReportStatus(message)) {
                Utils.safeExecute(TAG, this.executor.get(),
                        this.actionFactory.get().createPushStatusAction(getMetadata(message), "Duplicate",
                                this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                );
            }
        }
        return duplicated;
    }

    /**
     * An empty or null instance_id means the message is not aimed at one instance and is accepted.
     * Only a non-empty id that differs from the local InstanceData id blocks the message.
     */
    private boolean checkInstanceError(@NonNull final NotifyGcmMessage message) {
        boolean blocked = false;
        if (!TextUtils.isEmpty(message.instance_id) && !TextUtils.equals(message.instance_id, config.get().getId())) {
            blocked = true;
            eventManager.collectEvent("PushStatus", "InstanceNotMatched", null, getMetadata(message), message.send_events_immediately == null || message.send_events_immediately != 1 ? 1 : 5);
            if (shouldReportStatus(message)) {
                Utils.safeExecute(TAG, this.executor.get(),
                        this.actionFactory.get().createPushStatusAction(getMetadata(message), "InstanceNotMatched",
                                this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                );
            }
        }
        return blocked;
    }

    /**
     * The EmptyMeta event is recorded with null metadata and 5 as the last argument. A status
     * action is still attempted with whatever metadata the message has.
     */
    private boolean checkInternalError(@NonNull final NotifyGcmMessage message) {
        boolean emptyId = false;
        if (TextUtils.isEmpty(getMessageId(message))) {
            emptyId = true;
            eventManager.collectEvent("PushStatus", "EmptyMeta", null, null, 5);
            if (shouldReportStatus(message)) {
                Utils.safeExecute(TAG, this.executor.get(),
                        this.actionFactory.get().createPushStatusAction(getMetadata(message), "EmptyMeta",
                                this.settings.get().convertToServerTimeStamp(System.currentTimeMillis()))
                );
            }
        }
        return emptyId;
    }

    /**
     * A null type is caught here and only logged, so the answer then depends on
     * push_status_required alone. For example, DIRECT with push_status_required null gives true,
     * NOTIFICATION with 0 gives false, and a null type with 1 gives true.
     */
    private static boolean shouldReportStatus(@NonNull final NotifyGcmMessage message) {
        boolean isDirect = false;
        try {
            if (message.type == null) {
                throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
            }
            isDirect = message.type == NotifyGcmMessage.MessageType.DIRECT;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.e(TAG, e, "Api push type cannot be null", message);
        }
        return isDirect || (message.push_status_required != null && message.push_status_required == 1);
    }

    private static String getMessageId(@NonNull final NotifyGcmMessage message) {
        // In-app messages are keyed by their in-app id, and every other type, including a null
        // type, by the push id. Duplicate detection and the empty-id check both depend on this
        // choice.
        return message.type == NotifyGcmMessage.MessageType.INAPP ? message.getInappId() : message.getPushId();
    }

    // metadata string is built once and cached in the message
    private static String getMetadata(@NonNull final NotifyGcmMessage message) {
        // When metadata is absent, nothing is cached and null is returned, so status actions and
        // events get null metadata.
        if (message.metadataString == null && message.metadata != null) {
            message.metadataString = message.metadata.toString();
        }
        return message.metadataString;
    }
}
