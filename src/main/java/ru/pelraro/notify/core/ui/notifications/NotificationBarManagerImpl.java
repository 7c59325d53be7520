/*
 * Keeps the notifications currently shown, keyed by tag, and posts them to the system tray,
 * registering notification channels again on Android O and later before each post. show records
 * the notification in the map and posts it. For an ongoing notification with a timeout, show also
 * announces it on the message bus and schedules a re-post on the API dispatcher, which runs only
 * if the same instance is still mapped under its tag. postNotification builds the system
 * Notification, adjusts its sound and vibration defaults, sends it, and then checks whether the
 * user allows it; if not, it drops the map entry and posts a blocked-by-user bus message.
 */
package ru.pelraro.notify.core.ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class NotificationBarManagerImpl implements NotificationBarManager {

    @NonNull
    private static final String LOG_TAG = "NotificationBarManager";
    @NonNull
    private final Context context;
    @NonNull
    private final NotificationManager systemManager;
    @NonNull
    private final MessageBus bus;
    @NonNull
    private final ApiManager manager;
    @NonNull
    private final HashMap<String, NotificationBase> notifications = new HashMap<>();
    @NonNull
    private final NotificationChannelSettings notificationChannelSettings;

    @Inject
    public NotificationBarManagerImpl(@NonNull Context context,
                                      @NonNull MessageBus bus,
                                      @NonNull ApiManager manager,
                                      @NonNull NotificationChannelSettings notificationChannelSettings) {
        this.context = context;
        this.systemManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.bus = bus;
        this.manager = manager;
        this.notificationChannelSettings = notificationChannelSettings;
    }

    /**
     * Compares by reference, not equals, so a different object under the same tag counts as
     * substituted. It returns false when cancel, cancelAll or a failed post removed the tag.
     */
    public static boolean isCurrentNotification(@NonNull NotificationBarManagerImpl self,
                                                @NonNull NotificationBase notification) {
        if (self.notifications.get(notification.getTag()) != notification) {
            FileLog.d(LOG_TAG, "%s has been already removed or substituted by another notification", notification.getTag());
            return false;
        }
        return true;
    }

    @Override
    public void show(@NonNull final NotificationBase notification) {
        FileLog.v(LOG_TAG, "show notification %s", notification.getTag());
        // The entry is stored before posting because postNotification removes it on failure;
        // storing it afterwards would re-add a notification that was blocked.
        notifications.put(notification.getTag(), notification);

        postNotification(notification);

        if (!notification.isOngoing()) {
            return;
        }

        // Handle ongoing notifications
        final Long delay = notification.getOngoingTimeout();
        if (delay == null) {
            // Do nothing with notification if delay is null
            return;
        }

        FileLog.v(LOG_TAG, "notification %s ongoing timeout %d", notification.getTag(), delay);

        // Notify about it
        bus.post(MessageBusUtils.createMultipleArgs(
            BusMessageType.NOTIFICATION_BAR_MANAGER_ONGOING_NOTIFICATION_SHOWN,
            notification.getTag(), delay
        ));

        // Re-post the notification once the ongoing timeout expires
        ((Handler) manager.getDispatcher()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the re-post if the notification was cancelled or replaced during the
                // delay, so a stale one is not brought back.
                if (!isCurrentNotification(NotificationBarManagerImpl.this, notification)) {
                    return;
                }
                postNotification(notification);
                FileLog.v(
                    LOG_TAG, "ongoing timeout for %s expired, silent = %s, ongoing = %s",
                    notification.getTag(), notification.isSilent(), notification.isOngoing()
                );
            }
        }, delay);
    }

    @Override
    public void cancel(@NonNull NotificationBase notification) {
        notifications.remove(notification.getTag());
        cancelNotification(notification.getId(), notification.getTag());
    }

    @Override
    public void cancel(@NonNull String packageName) {
        // The package name is used as a tag. The system identifies a notification by its tag and
        // id together, so both ids that can be used under this tag are cancelled.
        notifications.remove(packageName);

        cancelNotification(NotificationId.CONTENT, packageName);
        cancelNotification(NotificationId.SMS_CODE, packageName);
    }

    @Override
    public void cancelAll() {
        // The map is cleared even if the system call throws, because the exception is only logged.
        notifications.clear();
        try {
            FileLog.d(LOG_TAG, "cancel all");
            systemManager.cancelAll();
        } catch (NullPointerException | SecurityException ex) {
            FileLog.e(LOG_TAG, "cancel all", ex);
        }
    }

    public final void cancelNotification(@NonNull NotificationId id, @NonNull String tag) {
        try {
            FileLog.d(LOG_TAG, "cancel tag %s id %d", tag, id.ordinal());
            // The enum ordinal is the numeric id, so reordering the NotificationId constants
            // changes the ids and stops cancel from matching notifications already shown.
            systemManager.cancel(tag, id.ordinal());
        } catch (NullPointerException | SecurityException ex) {
            FileLog.e(LOG_TAG, "cancel", ex);
        }
    }

    public final void postNotification(@NonNull NotificationBase notificationToUpdate) {
        // Channels are created on every post. Creating a channel whose id already exists keeps the
        // importance the user chose, so this does not undo the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannel> channels = new ArrayList<>(3);

            final NotificationChannel highChannel = new NotificationChannel(
                context.getString(notificationChannelSettings.getHighNotificationIdRes()),
                context.getString(notificationChannelSettings.getHighNotificationNameRes()),
                NotificationManager.IMPORTANCE_HIGH
            );
            highChannel.setDescription(context.getString(notificationChannelSettings.getHighNotificationDescriptionRes()));
            final Integer ledColor = Utils.getResourceColor(context, null, notificationChannelSettings.getLedColorRes());
            // Falls back to -1 when the colour resource resolves to null.
            highChannel.setLightColor(ledColor != null ? ledColor : -1);
            highChannel.enableLights(true);
            highChannel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds: wait 500 ms, then vibrate
            // for 500 ms.
            highChannel.setVibrationPattern(new long[]{500, 500});

            channels.add(highChannel);
            channels.add(notificationChannelSettings.getLowNotificationChannel(context));

            // The notification's own channel is registered along with the two shared ones, so it
            // exists before notify is called.
            final NotificationChannel notificationChannel = notificationToUpdate.getChannel();
            if (notificationChannel != null) {
                channels.add(notificationChannel);
            }

            final NotificationChannelGroup notificationGroup = notificationToUpdate.getGroup();
            if (notificationGroup != null) {
                systemManager.createNotificationChannelGroup(notificationGroup);
            }

            systemManager.createNotificationChannels(channels);
        }

        final Notification notification = notificationToUpdate.getBuilder().build();
        // defaults is a bit mask, and clearing single bits keeps the others. For example,
        // DEFAULT_ALL with the SOUND and VIBRATE bits cleared still keeps DEFAULT_LIGHTS.
        if (notificationToUpdate.isSilent()) {
            notification.defaults &= ~Notification.DEFAULT_SOUND;
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        } else {
            if (notificationToUpdate.hasVibration()) {
                // An explicit pattern replaces the default vibration. Without vibration, only the
                // vibrate default bit is removed.
                notification.vibrate = new long[]{500, 500};
            } else {
                notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }
            if (!notificationToUpdate.hasSound()) {
                notification.defaults &= ~Notification.DEFAULT_SOUND;
            }
        }

        // Cancelling first makes the system show it as a new notification instead of updating the
        // existing one under the same tag and id in place.
        if (notificationToUpdate.shouldReplacePrevious()) {
            cancelNotification(notificationToUpdate.getId(), notificationToUpdate.getTag());
        }

        // Only SecurityException is caught inside, so any other exception from notify leaves
        // postNotification before the check below.
        final boolean notificationHasBeenSentSuccessfully = notifySafely(
            notificationToUpdate.getTag(), notificationToUpdate.getId(), notification
        );

        // Check whether the user allows notifications on this channel
        final String channelId = notificationToUpdate.getChannelId();
        boolean notificationShownByUser;
        try {
            final NotificationManagerCompat notificationCompatManager = NotificationManagerCompat.from(context);
            // Decision order: notifications disabled for the app gives false; below O gives true;
            // an empty channel id gives false; a channel not registered gives true; otherwise the
            // result is false only for IMPORTANCE_NONE.
            if (!notificationCompatManager.areNotificationsEnabled()) {
                notificationShownByUser = false;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationShownByUser = true;
            } else if (TextUtils.isEmpty(channelId)) {
                notificationShownByUser = false;
            } else {
                final NotificationChannel channel = systemManager.getNotificationChannel(channelId);
                if (channel == null) {
                    notificationShownByUser = true;
                } else {
                    FileLog.v(LOG_TAG, "Notification channel %s (importance: %s)", channelId, channel.getImportance());
                    notificationShownByUser = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        } catch (Throwable e) {
            FileLog.e(LOG_TAG, "Failed to check notification availability", e);
            // If the check itself fails, the notification is treated as allowed, so an error in
            // the check does not end tracking.
            notificationShownByUser = true;
        }

        // Both conditions must hold. On failure, removing the entry also makes any pending ongoing
        // re-post stop at isCurrentNotification.
        if (notificationShownByUser && notificationHasBeenSentSuccessfully) {
            notificationToUpdate.onShown();
        } else {
            FileLog.e(LOG_TAG, "Failed to show notification %s", notificationToUpdate.getTag());
            notifications.remove(notificationToUpdate.getTag());
            bus.post(MessageBusUtils.createOneArg(
                BusMessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, notificationToUpdate.getTag()
            ));
        }
    }

    public final boolean notifySafely(@NonNull String tag, NotificationId id, @NonNull Notification notification) {
        // Uses the same ordinal-as-id mapping as cancelNotification, so the two calls address the
        // same system notification.
        final int code = id.ordinal();
        try {
            FileLog.d(LOG_TAG, "safeNotify tag %s id %d", tag, code);
            systemManager.notify(tag, code, notification);
            return true;
        } catch (SecurityException ex) {
            FileLog.e(LOG_TAG, "safeNotify error", ex);
            return false;
        }
    }
}
