/*
 * Base class for the states of a notify message's logic. Every state shares one NotifyLogicData
 * plus lazily resolved message bus, API settings and network manager. Subclasses decide
 * transitions by returning a NotifyLogicStateEnum from handleBusMessage and handleStateChange. The
 * final helpers here serve all states: they post an update-data notice for this message, pick the
 * sync priority for tracked events, gather process and network diagnostics as event properties,
 * and collect the image URLs a message will display.
 */
package ru.pelraro.lanrabex.logic.state;

import android.app.ActivityManager;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public abstract class NotifyLogicState {

    /**
     * Identifies which enum value this state object stands for. It is fixed at construction.
     */
    public final NotifyLogicStateEnum state;

    @NonNull
    protected final Lazy<NetworkManager> networkManager;

    @NonNull
    protected final Lazy<NotifyApiSettings> apiSettings;

    @NonNull
    protected final NotifyLogicData logicData;

    @NonNull
    protected final Lazy<MessageBus> messageBus;

    public NotifyLogicState(final NotifyLogicStateEnum state,
                            @NonNull final NotifyLogicData logicData,
                            @NonNull final Lazy<MessageBus> messageBus,
                            @NonNull final Lazy<NotifyApiSettings> apiSettings,
                            @NonNull final Lazy<NetworkManager> networkManager) {
        this.state = state;
        this.apiSettings = apiSettings;
        this.logicData = logicData;
        this.messageBus = messageBus;
        this.networkManager = networkManager;
    }

    /**
     * The result is nullable. The landed subclass returns null for messages it handles without
     * naming a next state, and for message types it ignores.
     */
    @Nullable
    public abstract NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType msgType, @NonNull Message message)
            throws NotifyGcmMessage.IllegalContentException;

    /**
     * Unlike handleBusMessage, this must always yield a state, even when nextState is null.
     */
    @NonNull
    public abstract NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum nextState)
            throws NotifyGcmMessage.IllegalContentException;

    /**
     * This is a no-op by default. Subclasses override it to react after a transition.
     */
    public void onStateChanged(NotifyLogicStateEnum newState) {}

    /**
     * Posts a one-argument NOTIFY_MANAGER_MESSAGE_UPDATE_DATA message carrying logicData's key, so
     * receivers can tell which message's data changed.
     */
    public final void postUpdateData() {
        if (messageBus == null) {
            return;
        }

        messageBus.get().post(
                MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, logicData.getKey())
        );
    }

    /**
     * Priority is 5 whenever the notify_restrict_background_optimization feature is on. Otherwise
     * it is 5 only when send_events_immediately equals 1, and 1 in every other case. For example,
     * with the flag off, send_events_immediately of 0 or null gives 1.
     */
    public final int getSyncPriority() {
        final NotifyApiSettings apiSettings = this.apiSettings.get();

        if (apiSettings.isFeatureEnabled("notify_restrict_background_optimization")) {
            return 5;
        }

        final NotifyGcmMessage message = logicData.getMessage();
        final boolean sendImmediately =
                message.send_events_immediately != null && message.send_events_immediately.intValue() == 1;

        return (sendImmediately) ?
                5 : 1;
    }

    /**
     * Builds the string properties attached to tracked events: network availability and the
     * process's memory-state fields. If any step throws, the map keeps only the entries put before
     * the failure, for example just has_network. The error goes to DebugUtils.safeThrow.
     */
    public final Map<String, String> getEventProps() {
        final Map<String, String> props = new HashMap<>();
        try {
            props.put("has_network", Boolean.toString(networkManager.get().hasNetwork()));
            final ActivityManager.RunningAppProcessInfo pi = new ActivityManager.RunningAppProcessInfo();
            // Fills pi with the calling process's importance, reason code, last trim level and LRU
            // position.
            ActivityManager.getMyMemoryState(pi);
            props.put("pi_importance", String.valueOf(pi.importance));
            props.put("pi_importance_reason_code", String.valueOf(pi.importanceReasonCode));
            props.put("pi_last_trim", String.valueOf(pi.lastTrimLevel));
            props.put("pi_lru", String.valueOf(pi.lru));
        } catch (Exception e) {
            NotifyGcmMessage message = logicData.getMessage();
            // Before reporting, payloadId is back-filled from metadata's string form. This writes
            // into the shared message object, so later callers see the filled value.
            if (message.payloadId == null && message.metadata != null) {
                message.payloadId = message.metadata.toString();
            }
            DebugUtils.safeThrow("NotifyLogicState", e, "Error while generate props for %s", message.payloadId);
        }
        return props;
    }

    /**
     * Collects image urls of the notification toast and of all landings
     */
    protected final List<String> collectLandingUrls() throws NotifyGcmMessage.IllegalContentException {
        // The result starts with the toast URLs and then lists landing template URLs in HashMap
        // iteration order, which is unspecified. Duplicates are not removed, and the list is empty
        // when nothing has an image.
        NotifyGcmMessage message = logicData.getMessage();
        List<String> urls = new ArrayList<>();
        Map<String, NotifyGcmMessage.Notification.Landing> landings = new HashMap<>();
        // A message with no type is rejected before any URL is gathered, so callers get an
        // IllegalContentException, not an empty list.
        if (message.type == null) {
            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
        }
        // INAPP messages contribute only their landing map. No toast URLs are added for them.
        if (message.type == NotifyGcmMessage.MessageType.INAPP && message.inapp != null) {
            if (message.type != NotifyGcmMessage.MessageType.INAPP) {
                throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + message.type);
            }
            NotifyGcmMessage.InApp inapp = message.inapp;
            if (inapp == null) {
                FileLog.e("NotifyGcmMessage", "InApp must be set");
                throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
            }
            landings.putAll(NotifyGcmMessage.requireValue(inapp.landing, "InAppLandingMap"));
        }
        if (message.type == null) {
            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
        }
        // NOTIFICATION messages contribute both their landings and the toast images. Only one of
        // the two branches can match a given type, so the two putAll calls never mix maps.
        if (message.type == NotifyGcmMessage.MessageType.NOTIFICATION && message.notification != null) {
            if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                throw new NotifyGcmMessage.IllegalContentException("No notification for type " + message.type);
            }
            NotifyGcmMessage.Notification notification = message.notification;
            if (notification == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
            }
            landings.putAll(NotifyGcmMessage.requireValue(notification.landing, "LandingMap"));
            NotifyGcmMessage.Notification.Toast toast = NotifyGcmMessage.requireValue(notification.toast, "Toast");
            if (!TextUtils.isEmpty(toast.big_image_url)) {
                urls.add(toast.big_image_url);
            }
            // The icon falls back to the big image. With an empty icon_url and a big_image_url of
            // "a", the list receives "a" twice: once above and once here.
            if (!TextUtils.isEmpty(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url)) {
                urls.add(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url);
            }
        }
        for (Map.Entry<String, NotifyGcmMessage.Notification.Landing> entry : landings.entrySet()) {
            // Each landing is read inside its own try, so one malformed landing is logged with its
            // key and skipped without dropping URLs already gathered or still to come.
            try {
                NotifyGcmMessage.Notification.Landing landing = entry.getValue();
                if (landing == null) continue;

                // Only ACTIVITY landings have their activity passed through requireValue. Other
                // types use the field as is and are skipped when it is null.
                NotifyGcmMessage.Notification.Landing.Activity activity = (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) ?
                        NotifyGcmMessage.requireValue(landing.activity, "Activity"): landing.activity;
                if (activity == null) continue;

                NotifyGcmMessage.Notification.Landing.Template template = NotifyGcmMessage.requireValue(activity.template, "Template");
                if (template == null) continue;

                // The three template image fields are checked independently, so a template can add
                // zero to three URLs.
                if (!TextUtils.isEmpty(template.image_url)) {
                    urls.add(template.image_url);
                }
                if (!TextUtils.isEmpty(template.dm_image_url)) {
                    urls.add(template.dm_image_url);
                }
                if (!TextUtils.isEmpty(template.top_image_url)) {
                    urls.add(template.top_image_url);
                }
            } catch (Exception e) {
                FileLog.e("NotifyLogicState", e, "Failed get landing urls: %s", entry.getKey());
            }
        }
        return urls;
    }
}
