/*
 * Builds the Android notification for one push message, using the NotifyGcmMessage settings and a
 * BitmapLoader for its images. fillBuilder checks that the message type is NOTIFICATION and that
 * settings are present, then calls fillContent for the private version. When the low-priority
 * title and text are both set, it fills a second builder as the public version. On Android O and
 * later, getChannel builds a NotificationChannel once from the channel settings and from the LED,
 * vibration and sound flags, then caches it, and getChannelId picks between that channel's id and
 * string-resource ids. Images are loaded synchronously inside fillContent.
 */
package ru.pelraro.lanrabex.ui.content;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.IOException;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.notify.core.ui.notifications.NotificationBase;
import ru.pelraro.notify.core.ui.notifications.NotificationId;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;

/**
 * Notification class for showing push notifications.
 *
 * It show {@code Notification} with image if it presented.
 *
 * For build {@code Notification} {@link NotifyGcmMessage}
 * is used (notification settings in GCM message).
 * For load images {@link BitmapLoader} is used.
 */
public final class ContentNotification extends NotificationBase {

    /**
     * Push message with notification settings
     */
    private final NotifyGcmMessage notification;
    /**
     * Is notification should be silent
     */
    private final boolean silent;
    /**
     * Content image loader
     */
    private final BitmapLoader bitmapLoader;
    /**
     * Cached notification channel
     */
    private NotificationChannel channel;

    /**
     * Only stores the collaborators. The message is not checked here, so a message of the wrong
     * type or with no settings fails only when fillBuilder or one of the getters runs.
     */
    public ContentNotification(@NonNull Context context, @NonNull BitmapLoader bitmapLoader,
                               @NonNull NotifyGcmMessage notification, boolean silent) {
        super(context);
        this.bitmapLoader = bitmapLoader;
        this.notification = notification;
        this.silent = silent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final NotificationId getId() {
        // The id is the same for every instance, so only the tag from getTag differs between
        // pushes.
        return NotificationId.CONTENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTag() {
        // The push id is also the "notification_id" extra in every PendingIntent built in
        // fillContent, so the dismiss, open and button handlers receive the same key as the tag.
        return notification.getPushId();
    }

    /**
     * Method for fill {@code Notification} another elements
     *
     * @param builder - notification builder
     */
    @Override
    protected final void fillBuilder(NotificationCompat.Builder builder) {
        // The base filling runs first, so any builder field set again below replaces what the base
        // set.
        super.fillBuilder(builder);
        try {
            if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
            }
            NotifyGcmMessage.Settings settings = notification.settings;
            if (settings == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.ValidationException("Alias must be set");
            }
            // The toast layout supplies the title, text, icon, color, images and actions for both
            // the private and the public version.
            NotifyGcmMessage.Settings.Layout layout = NotifyGcmMessage.requireNonNull(settings.toast, "Toast");
            // Both fields must be non-empty. For example, a low-priority title with an empty
            // low-priority text gives no public version at all.
            boolean showPublicNotification = !TextUtils.isEmpty(layout.lowPriorityText)
                && !TextUtils.isEmpty(layout.lowPriorityTitle);

            fillContent(builder, layout, false);
            if (showPublicNotification) {
                // The public builder's channel depends only on the silent flag. Unlike
                // getChannelId, it never uses the channel defined in the message settings.
                String channelId = context.getString(
                    isSilent() ? R.string.lanrabex_low_notification_id : R.string.lanrabex_high_notification_id);
                NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, channelId);
                fillContent(publicBuilder, layout, true);
                builder.setPublicVersion(publicBuilder.build());
            }
        } catch (NotifyGcmMessage.ValidationException e) {
            // Validation failures become an unchecked exception, so the build stops instead of
            // showing a half-filled notification.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Get channel id for notification
     *
     * @return - {@code String} with channel id
     */
    public String getChannelId() {
        // A silent message always goes to the low-priority resource channel, even when the
        // settings define their own channel.
        if (isSilent()) {
            return context.getString(R.string.lanrabex_low_notification_id);
        }
        NotificationChannel channel;
        // The message's channel id is used only on O and later, and only when getChannel returns a
        // channel with a non-empty id. Below O, or when getChannel returns null, a non-silent
        // message falls back to the high-priority resource id.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (channel = getChannel()) != null
                && !TextUtils.isEmpty(channel.getId())
            ? channel.getId() : context.getString(R.string.lanrabex_high_notification_id);
    }

    /**
     * Is notification should be quiet or not
     *
     * @return <code>true</code> if notification should be shown without sound, otherwise - <code>false</code>
     */
    @Override
    public boolean isSilent() {
        // Fixed at construction, and read both by getChannelId and by the public-version channel
        // choice in fillBuilder.
        return silent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOngoing() {
        return false;
    }

    /**
     * Get ongoing timeout for this notification
     *
     * @return - timeout or null if not presented
     */
    @Nullable
    @Override
    public Long getOngoingTimeout() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldReplacePrevious() {
        return false;
    }


    /**
     * Get channel for this notification.
     *
     * @return - {@code NotificationChannel} for build notification
     */
    protected final NotificationChannel getChannel() {
        // Notification channels exist only from API 26, so older devices get null and callers fall
        // back to resource ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        // Only a successfully built channel is cached. A null result, from missing id or name or
        // from a validation failure, is not stored, so the whole build runs again on the next
        // call.
        if (channel == null) {
            try {
                if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                    throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
                }
                NotifyGcmMessage.Settings settings = notification.settings;
                if (settings == null) {
                    FileLog.e("NotifyGcmMessage", "Notification must be set");
                    throw new NotifyGcmMessage.ValidationException("Alias must be set");
                }
                // Both the channel id and the channel name are needed. If either is empty, null is
                // returned and getChannelId uses the high-priority resource id.
                if (TextUtils.isEmpty(settings.channelId) || TextUtils.isEmpty(settings.channelName)) {
                    return null;
                }
                int importance;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    importance = 0;
                } else {
                    // Once an id and a name are given, importance is required. A null value is
                    // logged by the catch below and the method returns null.
                    if (settings.channelImportance == null) {
                        throw new NotifyGcmMessage.ValidationException(
                            "channel_importance (ChannelImpotrance) cannot be null!");
                    }
                    // Any enum value other than these three throws IllegalArgumentException. The
                    // catch below does not handle it, so it reaches the caller.
                    switch (settings.channelImportance) {
                        case DEFAULT:
                            importance = NotificationManager.IMPORTANCE_DEFAULT;
                            break;
                        case HIGH:
                            importance = NotificationManager.IMPORTANCE_HIGH;
                            break;
                        case LOW:
                            importance = NotificationManager.IMPORTANCE_LOW;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
                NotificationChannel notificationChannel = new NotificationChannel(settings.channelId,
                    settings.channelName, importance);
                notificationChannel.setDescription(settings.channelDescription);
                // Lights are enabled only when the LED flag is exactly 1 and the color is nonzero.
                // Color.WHITE, the fallback from getLedColor, is -1, and any color whose alpha is
                // 0x80 or more is negative as a signed int, so such colors still turn lights on.
                if (hasLedLight() && getLedColor() != 0) {
                    // The same parse runs twice because getLedColor is called again here, and both
                    // calls give the same value.
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(getLedColor());
                } else {
                    notificationChannel.enableLights(false);
                }
                if (hasVibration()) {
                    notificationChannel.enableVibration(true);
                    // In Android's pattern format, the first entry is the delay before vibrating
                    // and the second is the vibration length. This pattern waits 500 ms and then
                    // vibrates for 500 ms.
                    long[] vibroDefault = new long[] {500L, 500L};
                    notificationChannel.setVibrationPattern(vibroDefault);
                } else {
                    notificationChannel.enableVibration(false);
                }
                if (!hasSound()) {
                    // The sound flag overrides the importance from the message. For example, HIGH
                    // with sound not equal to 1 ends up as IMPORTANCE_LOW. No sound URI is set on
                    // the channel here.
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                }
                // The group is attached under the same id-and-name rule that getGroup uses, so the
                // channel's group id matches the group object getGroup returns.
                if (!TextUtils.isEmpty(settings.groupId) && !TextUtils.isEmpty(settings.groupName)) {
                    notificationChannel.setGroup(settings.groupId);
                }
                this.channel = notificationChannel;
            } catch (NotifyGcmMessage.ValidationException e) {
                FileLog.e("ContentNotification", "Failed to build notification channel", e);
                // On failure the channel field stays null, so a later call tries again.
                return null;
            }
        }
        return channel;
    }

    /**
     * Get channel group. This also can be <code>null</code> if no group is set
     *
     * @return - {@code NotificationChannelGroup} channel group
     */
    protected final NotificationChannelGroup getGroup() {
        // Not cached: every call builds a new group object from the settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        try {
            if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
            }
            NotifyGcmMessage.Settings settings = notification.settings;
            if (settings == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.ValidationException("Alias must be set");
            }
            // A missing group id or group name means no group, and no error is logged.
            if (TextUtils.isEmpty(settings.groupId) || TextUtils.isEmpty(settings.groupName)) {
                return null;
            }
            return new NotificationChannelGroup(settings.groupId, settings.groupName);
        } catch (NotifyGcmMessage.ValidationException e) {
            FileLog.e("ContentNotification", "Failed to build notification channel group", e);
            return null;
        }
    }

    /**
     * Is vibration presented
     *
     * @return <code>true</code> if vibration presented
     */
    protected final boolean hasVibration() {
        // The type and settings checks here repeat those in getChannel. When this is called from
        // getChannel those checks have already passed, so it does not throw there.
        try {
            if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
            }
            NotifyGcmMessage.Settings settings = notification.settings;
            if (settings == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.ValidationException("Alias must be set");
            }
            // Only the exact value 1 enables vibration. Null, 0 and 2 all return false.
            return settings.vibration != null && settings.vibration == 1;
        } catch (NotifyGcmMessage.ValidationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Is led light presented
     *
     * @return <code>true</code> if led light presented
     */
    protected final boolean hasLedLight() {
        try {
            if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
            }
            NotifyGcmMessage.Settings settings = notification.settings;
            if (settings == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.ValidationException("Alias must be set");
            }
            // The same rule as vibration: only 1 counts. getChannel turns on lights only when this
            // is true and getLedColor is nonzero.
            return settings.ledLight != null && settings.ledLight == 1;
        } catch (NotifyGcmMessage.ValidationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Is sound presented
     *
     * @return <code>true</code> if sound presented
     */
    protected final boolean hasSound() {
        try {
            if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
            }
            NotifyGcmMessage.Settings settings = notification.settings;
            if (settings == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.ValidationException("Alias must be set");
            }
            // Only 1 counts. A false result lowers the channel importance in getChannel to LOW.
            return settings.sound != null && settings.sound == 1;
        } catch (NotifyGcmMessage.ValidationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Led color for this notification
     *
     * @return - color for led light
     */
    protected final int getLedColor() {
        try {
            if (notification.type != NotifyGcmMessage.Type.NOTIFICATION) {
                throw new NotifyGcmMessage.ValidationException("No notification for type " + notification.type);
            }
            NotifyGcmMessage.Settings settings = notification.settings;
            if (settings == null) {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new NotifyGcmMessage.ValidationException("Alias must be set");
            }
            // A missing or unparseable LED color gives white, so when the LED flag is 1, lights
            // still turn on with a white color.
            Integer color = NotifyGcmMessage.parseColorOrNull(settings.ledColor);
            return color == null ? Color.WHITE : color;
        } catch (NotifyGcmMessage.ValidationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sound URI for this notification
     *
     * @return Sound URI
     */
    protected final Uri getSoundUri() {
        // The default notification ringtone is used unless a resource name from the strings
        // resolves to an existing resource.
        String soundName = context.getString(R.string.lanrabex_resource_sound);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!TextUtils.isEmpty(soundName)) {
            int soundId = context.getResources().getIdentifier(soundName, null, context.getPackageName());
            if (soundId > 0) {
                sound = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        context.getResources().getResourcePackageName(soundId)
                        + '/' + context.getResources().getResourceTypeName(soundId)
                        + '/' + context.getResources().getResourceEntryName(soundId));
            } else {
                // getIdentifier returns 0 when nothing matches, so the logged id is 0 here.
                FileLog.e("ContentNotification", "Sound id %d not found for sound name (from resources) %s", soundId, soundName);
            }
        }
        return sound;
    }

    /**
     * Fills one builder. The private version takes the high-priority title and text, and the
     * public version takes the low-priority ones and its own summary text. Images are loaded
     * synchronously, so this call waits for the loader.
     */
    private void fillContent(@NonNull NotificationCompat.Builder builder,
                             @NonNull NotifyGcmMessage.Settings.Layout layout,
                             boolean isPublicNotification) {
        builder.setContentTitle(isPublicNotification ? layout.lowPriorityTitle : layout.highPriorityTitle);
        builder.setContentText(isPublicNotification ? layout.lowPriorityText : layout.highPriorityText);
        // The ticker always uses the high-priority text, even in the public version.
        builder.setTicker(layout.highPriorityText);
        builder.setWhen(notification.timestamp);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        // Icon lookup order: the layout icon name, then the icon name from string resources, then
        // the bundled default icon.
        int iconId = R.drawable.lanrabex_default_icon;
        int foundId;
        if (!TextUtils.isEmpty(layout.iconName)) {
            // If a layout icon name is given but does not resolve, the resource icon name is
            // skipped and the default icon is used.
            if ((foundId = context.getResources().getIdentifier(layout.iconName, null, context.getPackageName())) > 0) {
                iconId = foundId;
            } else {
                FileLog.e("ContentNotification", "Resource id %d not found for icon name %s", foundId, layout.iconName);
            }
        } else {
            String iconName = context.getString(R.string.lanrabex_resource_icon_id);
            if (!TextUtils.isEmpty(iconName)) {
                if ((foundId = context.getResources().getIdentifier(iconName, null, context.getPackageName())) > 0) {
                    iconId = foundId;
                } else {
                    FileLog.e("ContentNotification", "Resource id %d not found for icon name (from resources) %s", foundId, iconName);
                }
            }
        }
        builder.setSmallIcon(iconId);
        Integer color = NotifyGcmMessage.parseColorOrNull(layout.colorName);
        String colorName;
        // The resource color name is read only when the layout gives no parseable color. If
        // neither yields a color, setColor is never called for this builder.
        if (color == null && !TextUtils.isEmpty(colorName = context.getString(R.string.lanrabex_resource_color_id))) {
            int colorId;
            if ((colorId = context.getResources().getIdentifier(colorName, null, context.getPackageName())) > 0) {
                color = ContextCompat.getColor(context, colorId);
            } else {
                FileLog.e("ContentNotification", "Color id %d not found for color name (from resources) %s", colorId, colorName);
            }
        }
        if (color != null) {
            builder.setColor(color);
        }
        // Swiping the notification away sends a dismiss action that carries the push id.
        ServiceIntentBuilder dismissAction = new ServiceIntentBuilder(context,
            BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION.toString());
        dismissAction.putExtra("notification_id", notification.getPushId());
        builder.setDeleteIntent(dismissAction.build());
        ServiceIntentBuilder mainAction = new ServiceIntentBuilder(context,
            BusMessageType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        mainAction.putExtra("notification_id", notification.getPushId());
        // This replaces the content intent set earlier in this method, so tapping the notification
        // sends the open action with the push id.
        builder.setContentIntent(mainAction.build());
        // The large-icon URL is largeIconUrl, or bigImageUrl when largeIconUrl is empty. For
        // example, a message with only bigImageUrl shows the big image as the collapsed large icon
        // as well.
        if (!TextUtils.isEmpty(TextUtils.isEmpty(layout.largeIconUrl)
            ? layout.bigImageUrl : layout.largeIconUrl)) {
            try {
                Bitmap bitmap;
                // If the loader returns null or throws, the large icon stays unset and filling
                // goes on without it.
                if ((bitmap = bitmapLoader.loadBitmap(TextUtils.isEmpty(layout.largeIconUrl)
                    ? layout.bigImageUrl : layout.largeIconUrl)) != null) {
                    builder.setLargeIcon(bitmap);
                } else {
                    FileLog.v("ContentNotification", "Not found bitmap to show small image notification");
                }
            } catch (IOException e) {
                FileLog.e("ContentNotification", "Failed to show image small image.", e);
            }
        }
        // The labeled block lets a missing expanded large icon jump past the big-picture setup
        // after falling back to big text.
        fillStyle:
        {
            // With no big image the expanded view is plain big text, using expandedText or else
            // the high-priority text, in both the private and the public version.
            if (TextUtils.isEmpty(layout.bigImageUrl)) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(layout.expandedText)
                    ? layout.highPriorityText : layout.expandedText));
            } else {
                try {
                    NotificationCompat.BigPictureStyle bigPictureStyle =
                        new NotificationCompat.BigPictureStyle();
                    // The URL rule from the large icon above applies again. With only bigImageUrl
                    // set, that image is requested here as the expanded large icon and once more
                    // below as the big picture.
                    if (!TextUtils.isEmpty(
                        (TextUtils.isEmpty(layout.largeIconUrl) ? layout.bigImageUrl : layout.largeIconUrl))) {
                        Bitmap bitmap = bitmapLoader.loadBitmap(
                            TextUtils.isEmpty(layout.largeIconUrl) ? layout.bigImageUrl : layout.largeIconUrl);
                        // If the large-icon bitmap is null, the whole big-picture style is dropped
                        // for big text, even when the big image itself could load.
                        if (bitmap == null) {
                            FileLog.v("ContentNotification",
                                "Not found bitmap for show big large icon image notification. Fallback to text");
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(layout.expandedText)
                                ? layout.highPriorityText : layout.expandedText));
                            break fillStyle;
                        }
                        // These are the system's large-icon bounds in pixels for the current
                        // density.
                        int maxSizeLargeWidth = context.getResources()
                            .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        int maxSizeLargeHeight = context.getResources()
                            .getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                        // An image larger in either dimension is scaled to exactly these bounds
                        // without keeping its aspect ratio. For example, 256x128 with 64x64 bounds
                        // becomes 64x64.
                        if (bitmap.getWidth() <= maxSizeLargeWidth && bitmap.getHeight() <= maxSizeLargeHeight) {
                            bigPictureStyle.bigLargeIcon(bitmap);
                        } else {
                            FileLog.v("ContentNotification", "Downscale image to %s %d x %d",
                                (TextUtils.isEmpty(layout.largeIconUrl) ? layout.bigImageUrl : layout.largeIconUrl),
                                maxSizeLargeWidth, maxSizeLargeHeight);
                            bigPictureStyle.bigLargeIcon(
                                Bitmap.createScaledBitmap(bitmap, maxSizeLargeWidth, maxSizeLargeHeight, false));
                        }
                    }
                    Bitmap bitmap;
                    // The big picture always comes from bigImageUrl. Its summary follows the same
                    // private or public text choice as the content text.
                    if ((bitmap = bitmapLoader.loadBitmap(layout.bigImageUrl)) != null) {
                        bigPictureStyle.bigPicture(bitmap);
                        bigPictureStyle.setSummaryText(isPublicNotification ? layout.lowPriorityText : layout.highPriorityText);
                        builder.setStyle(bigPictureStyle);
                    } else {
                        FileLog.v("ContentNotification", "Not found bitmap for show big image notification. Fallback to text");
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(layout.expandedText)
                            ? layout.highPriorityText : layout.expandedText));
                    }
                } catch (IOException e) {
                    // An IOException from either load falls back to big text. A large icon already
                    // set on the builder above stays in place.
                    FileLog.e("ContentNotification", "Failed to show image notification. Fallback to text.", e);
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(layout.expandedText)
                        ? layout.highPriorityText : layout.expandedText));
                }
            }
        }
        // Buttons come from layout.actions, or from NotifyGcmMessage.getTemplates when the layout
        // has none. Each button's index into that array is sent as "button_index", so the handler
        // has to use the same order.
        for (int i = 0; i < (layout.actions == null ? NotifyGcmMessage.getTemplates()
                                             : layout.actions).length; i++) {
            ServiceIntentBuilder buttonAction = new ServiceIntentBuilder(context,
                BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            buttonAction.putExtra("notification_id", notification.getPushId());
            buttonAction.putExtra("button_index", i);
            PendingIntent actionIntent = buttonAction.build();
            NotifyGcmMessage.Settings.Template template = (layout.actions == null ? NotifyGcmMessage.getTemplates()
                                                : layout.actions)[i];
            // The button icon resolves template.icon through getIdentifier and otherwise uses the
            // default icon. Reusing iconId does not change the small icon, because that was
            // already set. The button text goes through requireNonEmpty.
            builder.addAction(
                (!TextUtils.isEmpty(template.icon) && (iconId = context.getResources()
                    .getIdentifier(template.icon, null, context.getPackageName())) > 0)
                    ? iconId : R.drawable.lanrabex_default_icon,
                NotifyGcmMessage.requireNonEmpty(template.text, "Text"),
                actionIntent);
        }
    }
}
