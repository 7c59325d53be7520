/*
 * Base class for one state of a notification's state machine. Each state holds the shared logic
 * data, its own enum name, and lazily resolved bus, network and settings dependencies. Subclasses
 * implement init, which receives the previous state and returns a state, and handleMessage, which
 * may return a state or null. The shared helpers post the update-data message that
 * NotifyPushManager uses to persist or remove the data, compute event flags and properties, and
 * collect image URLs to fetch.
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

    @NonNull
    public final NotifyLogicData data;

    /**
     * Returned by getName, so each subclass instance reports the enum value it was constructed
     * with.
     */
    public final NotifyLogicStateEnum state;

    @NonNull
    public final Lazy<MessageBus> messageBus;

    @NonNull
    public final Lazy<NetworkManager> networkManager;

    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;

    public NotifyLogicState(NotifyLogicStateEnum state,
                            @NonNull NotifyLogicData data,
                            @NonNull Lazy<MessageBus> messageBus,
                            @NonNull Lazy<NotifyApiSettings> apiSettings,
                            @NonNull Lazy<NetworkManager> networkManager) {
        this.state = state;
        this.apiSettings = apiSettings;
        this.data = data;
        this.messageBus = messageBus;
        this.networkManager = networkManager;
    }

    public NotifyLogicStateEnum getName() {
        return state;
    }

    /**
     * NotifyPushManager answers this message by removing the notification when the data state is
     * COMPLETED, or by writing the live logic's data to storage otherwise.
     */
    public void notifyUpdateStateData() {
        if (messageBus == null) {
            return;
        }
        messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
    }

    @NonNull
    public abstract NotifyLogicStateEnum init(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException;

    @Nullable
    public abstract NotifyLogicStateEnum handleMessage(@NonNull BusMessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException;

    /**
     * Empty by default; subclasses that need to react when leaving for another state override it.
     */
    public void onChangeStateTo(NotifyLogicStateEnum state) {
    }

    /**
     * The feature flag takes priority and forces 5. Without it, the message's
     * send-events-immediately setting chooses 5, and otherwise the result is 1.
     */
    public int getEventFlags() {
        if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            return 5;
        }
        return data.getMessage().isSendEventsImmediately() ? 5 : 1;
    }

    /**
     * Records network availability plus the process importance fields filled in by
     * ActivityManager.getMyMemoryState. Any exception is reported through safeThrow and the
     * properties gathered before it are still returned, so the map can be partial or empty.
     */
    public Map<String, String> getEventProperties() {
        Map<String, String> properties = new HashMap<>();
        try {
            properties.put("has_network", Boolean.toString(networkManager.get().hasNetwork()));

            ActivityManager.RunningAppProcessInfo appInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appInfo);
            properties.put("pi_importance", String.valueOf(appInfo.importance));
            properties.put("pi_importance_reason_code", String.valueOf(appInfo.importanceReasonCode));
            properties.put("pi_last_trim", String.valueOf(appInfo.lastTrimLevel));
            properties.put("pi_lru", String.valueOf(appInfo.lru));
        } catch (Exception e) {
            DebugUtils.safeThrow("NotifyLogicState", e, "Error while generate props for %s", data.getMessage().getMetadataString());
        }
        return properties;
    }

    /**
     * Only the landing source matching the message type is used, and only when its field is
     * non-null. Image URLs in the returned list are not deduplicated, so the same URL can appear
     * twice.
     */
    public List<String> getImageUrls() throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage message = data.getMessage();
        final List<String> imagesList = new ArrayList<>();
        final Map<String, NotifyGcmMessage.Notification.Landing> landings = new HashMap<>();

        // Landings from the chosen source are merged into one map by key.
        if (message.getType() == NotifyGcmMessage.MessageType.INAPP && message.inapp != null) {
            landings.putAll(message.getInapp().getLanding());
        }

        if (message.getType() == NotifyGcmMessage.MessageType.BANNER && message.banner != null) {
            landings.putAll(message.getBanner().getLandings());
        }

        if (message.getType() == NotifyGcmMessage.MessageType.NOTIFICATION && message.notification != null) {
            final NotifyGcmMessage.Notification notification = message.getNotification();
            landings.putAll(notification.getLanding());

            // For notifications, toast images go first: the big image, then the icon-or-big-image
            // URL.
            final NotifyGcmMessage.Notification.Toast toast = notification.getToast();
            if (!TextUtils.isEmpty(toast.big_image_url)) {
                imagesList.add(toast.big_image_url);
            }
            if (!TextUtils.isEmpty(toast.getIconOrBigImageUrl())) {
                imagesList.add(toast.getIconOrBigImageUrl());
            }
        }

        // Landing order follows HashMap iteration and so is not fixed. Within each landing the
        // URLs come in the order image_url, dm_image_url, top_image_url.
        for (Map.Entry<String, NotifyGcmMessage.Notification.Landing> entry : landings.entrySet()) {
            try {
                final NotifyGcmMessage.Notification.Landing landing = entry.getValue();
                if (landing == null) {
                    continue;
                }
                final NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();
                if (activity == null) {
                    continue;
                }
                final NotifyGcmMessage.Notification.Landing.Template template = activity.getTemplate();
                if (!TextUtils.isEmpty(template.image_url)) {
                    imagesList.add(template.image_url);
                }
                if (!TextUtils.isEmpty(template.dm_image_url)) {
                    imagesList.add(template.dm_image_url);
                }
                if (!TextUtils.isEmpty(template.top_image_url)) {
                    imagesList.add(template.top_image_url);
                }
            } catch (Exception e) {
                // A failing landing is logged and skipped, and the URLs already collected are
                // kept.
                FileLog.e("NotifyLogicState", e, "Failed get landing urls: %s", entry.getKey());
            }
        }

        return imagesList;
    }
}
