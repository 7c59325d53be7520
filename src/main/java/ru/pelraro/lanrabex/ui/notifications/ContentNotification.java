/*
 * Turns one push message's notification payload into an Android notification, tagged with the
 * message id so that each message gets its own entry. fillBuilder fills the builder through
 * applyToast, which sets the text, icons, color, the open, dismiss and button intents, and a
 * big-text or big-picture style. When the payload has both public fields, it builds a second
 * builder for the lock-screen public version. On Android O and later, getChannel turns the
 * payload's channel fields into a NotificationChannel and caches the first one it builds;
 * getChannelId and getGroup read the same payload. Payload errors reach callers of fillBuilder and
 * the has* flags as IllegalArgumentException, while getChannel and getGroup log an
 * IllegalContentException and return null.
 */
package ru.pelraro.lanrabex.ui.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBase;
import ru.pelraro.notify.core.ui.notifications.NotificationId;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public class ContentNotification extends NotificationBase {

    /**
     * Fetches the large-icon and big-picture bitmaps in applyToast; each fetch runs inside a try
     * block so that a failure only drops the image.
     */
    public final NotifyDownloadManager downloadManager;
    public final NotifyGcmMessage message;
    /**
     * When true, getChannelId returns the low channel without reading the payload, and the public
     * version also uses the low channel.
     */
    public final boolean silent;

    public ContentNotification(@NonNull Context context, @NonNull NotifyDownloadManager downloadManager, @NonNull NotifyGcmMessage message, boolean silent) {
        super(context);
        this.downloadManager = downloadManager;
        this.message = message;
        this.silent = silent;
    }

    @Override
    public NotificationId getId() {
        return NotificationId.CONTENT;
    }

    @Override
    public String getTag() {
        // Paired with the fixed CONTENT id, the message id keeps notifications from different
        // messages apart, while a repeated message id lands on the same tag.
        return message.getMessageId();
    }

    @Override
    public void fillBuilder(NotificationCompat.Builder builder) throws IllegalArgumentException {
        // The base values go in first, so a field that both calls set ends up with the toast's
        // value, since builder setters keep the last value.
        super.fillBuilder(builder);
        try {
            NotifyGcmMessage.Notification.Toast toast = message.getNotification().getToast();
            // Both public fields must be non-empty: a public title with an empty public content
            // gives no public version, and the system then uses its own lock-screen handling.
            final boolean usePublicVersion = !TextUtils.isEmpty(toast.public_content) && !TextUtils.isEmpty(toast.public_title);
            applyToast(builder, toast, false);
            if (usePublicVersion) {
                // The public builder picks its channel from the silent flag alone and never uses
                // the channel from the payload, unlike getChannelId.
                String public_channel_id = context.getString(isSilent()
                        ? R.string.lanrabex_low_notification_id
                        : R.string.lanrabex_high_notification_id);
                final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, public_channel_id);
                applyToast(publicBuilder, toast, true);
                builder.setPublicVersion(publicBuilder.build());
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            // Wraps the checked payload error so that callers of this override only have to deal
            // with an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public String getChannelId() {
        if (isSilent()) {
            return context.getString(R.string.lanrabex_low_notification_id);
        }
        // A non-silent notification uses the payload's channel when one could be built, and the
        // high channel otherwise, for example when channel_id or channel_name is empty or the
        // build failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = getChannel();
            if (channel != null && !TextUtils.isEmpty(channel.getId())) {
                return channel.getId();
            } else {
                return context.getString(R.string.lanrabex_high_notification_id);
            }
        } else {
            return context.getString(R.string.lanrabex_high_notification_id);
        }
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    /**
     * Holds the first channel that builds without error; it is filled once and then returned as
     * is. A failed or skipped build stores nothing, so the next call tries again.
     */
    public NotificationChannel notificationChannel;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressWarnings("checkstyle:MagicNumber")
    public NotificationChannel getChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        if (notificationChannel == null) {
            try {
                final NotifyGcmMessage.Notification notification = message.getNotification();
                // Both id and name are required; if either is empty the result is null and
                // getChannelId falls back to the high channel.
                if (TextUtils.isEmpty(notification.channel_id) || TextUtils.isEmpty(notification.channel_name)) {
                    return null;
                }
                final String channelId = notification.channel_id;
                final String channelName = notification.channel_name;
                // The starting value is always replaced before the constructor runs, because this
                // point is reached only on Android O or later, where the switch sets a value or
                // throws.
                int channelImportance = NotificationManager.IMPORTANCE_NONE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notification.channel_importance == null) {
                        throw new NotifyGcmMessage.IllegalContentException("channel_importance (ChannelImpotrance) cannot be null!");
                    }
                    switch (notification.channel_importance) {
                        case HIGH:
                            channelImportance = NotificationManager.IMPORTANCE_HIGH;
                            break;
                        case DEFAULT:
                            channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                            break;
                        case LOW:
                            channelImportance = NotificationManager.IMPORTANCE_LOW;
                            break;
                        default:
                            // This IllegalArgumentException is not caught by the catch below, so
                            // an unknown importance value reaches the caller instead of being
                            // logged.
                            throw new IllegalArgumentException();
                    }
                }
                final NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
                channel.setDescription(notification.channel_description);
                // Lights turn on only when a color is given. A missing color leaves lights off.
                final Integer ledColor = hasLedLight() ? NotifyGcmMessage.parseColor(notification.led_color) : null;
                if (ledColor != null) {
                    channel.enableLights(true);
                    channel.setLightColor(ledColor);
                } else {
                    channel.enableLights(false);
                }
                if (hasVibration()) {
                    channel.enableVibration(true);
                    // The pattern waits 500 ms and then vibrates for 500 ms, since the first entry
                    // of a vibration pattern is the delay before the first vibration.
                    channel.setVibrationPattern(new long[]{500, 500});
                } else {
                    channel.enableVibration(false);
                }
                if (!hasSound()) {
                    // Lowering the importance overrides the payload's importance: for example,
                    // HIGH with use_sound 0 ends up as LOW.
                    channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                }
                // Uses the same condition as getGroup, so the channel only points to a group id
                // for which getGroup returns a group.
                if (!TextUtils.isEmpty(notification.group_id) && !TextUtils.isEmpty(notification.group_name)) {
                    channel.setGroup(notification.group_id);
                }
                notificationChannel = channel;
            } catch (NotifyGcmMessage.IllegalContentException e) {
                FileLog.e(ContentNotification.class.getSimpleName(), "Failed to build notification channel", e);
                return null;
            }
        }
        return notificationChannel;
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public NotificationChannelGroup getGroup() {
        // Unlike getChannel, nothing is cached here; each call reads the payload again and creates
        // a new group object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        try {
            final NotifyGcmMessage.Notification notification = message.getNotification();
            if (TextUtils.isEmpty(notification.group_id)) {
                return null;
            }
            if (TextUtils.isEmpty(notification.group_name)) {
                return null;
            }
            return new NotificationChannelGroup(notification.group_id, notification.group_name);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.e(ContentNotification.class.getSimpleName(), "Failed to build notification channel group", e);
            return null;
        }
    }

    @Override
    public boolean hasVibration() {
        try {
            Integer use_vibration = message.getNotification().use_vibration;
            if (use_vibration == null) {
                return false;
            }
            // Only the exact value 1 counts as on: null, 0 and 2 all give false. The same rule
            // applies to use_led and use_sound below.
            return use_vibration == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean hasLedLight() {
        try {
            Integer use_led = message.getNotification().use_led;
            if (use_led == null) {
                return false;
            }
            return use_led == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean hasSound() {
        try {
            Integer use_sound = message.getNotification().use_sound;
            if (use_sound == null) {
                return false;
            }
            return use_sound == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public int getLedColor() {
        try {
            Integer led_color = NotifyGcmMessage.parseColor(message.getNotification().led_color);
            if (led_color == null) {
                // -1 is the int for 0xFFFFFFFF, which is opaque white as an ARGB color, and it is
                // returned when parseColor gives null.
                return -1;
            }
            return led_color;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Uri getSoundUri() {
        final String soundName = context.getString(R.string.lanrabex_resource_sound);
        Uri result = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!TextUtils.isEmpty(soundName)) {
            // Because no type is passed, the name has to carry its resource type itself, as in
            // raw/name. A result of 0 means nothing was found, and the default sound stays.
            final int soundId = context.getResources().getIdentifier(soundName, null, context.getPackageName());
            if (soundId > 0) {
                result = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        context.getResources().getResourcePackageName(soundId) + '/' +
                        context.getResources().getResourceTypeName(soundId) + '/' +
                        context.getResources().getResourceEntryName(soundId));
            } else {
                FileLog.e(ContentNotification.class.getSimpleName(), "Sound id %d not found for sound name (from resources) %s", soundId, soundName);
            }
        }
        return result;
    }

    @Override
    public boolean isOngoing() {
        return false;
    }

    @Override
    public @Nullable
    Long getOngoingTimeout() {
        return null;
    }

    /**
     * The content notification is never ongoing and has no timeout; returning false here also
     * leaves earlier notifications in place.
     */
    @Override
    public boolean shouldReplacePrevious() {
        return false;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    public final void applyToast(@NonNull NotificationCompat.Builder builder, @NonNull NotifyGcmMessage.Notification.Toast toast, boolean isPublic) throws NotifyGcmMessage.IllegalContentException {
        builder.setContentTitle(isPublic ? toast.public_title : toast.title);
        builder.setContentText(isPublic ? toast.public_content : toast.content);
        // The ticker always uses the private content, in the public version too, while the title
        // and text follow isPublic.
        builder.setTicker(toast.content);
        builder.setWhen(message.timestamp);

        // build content intent
        Intent appShortcut = new Intent();
        PendingIntent appShortcutPI = PendingIntent.getActivity(context, 0, appShortcut, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(appShortcutPI);

        // apply icon from resources
        int iconId = R.drawable.lanrabex_default_icon;
        // Icon order is the toast's icon_name, then the name in the lanrabex_resource_icon_id
        // string, then the default icon. When icon_name is given but cannot be found, the string
        // resource is skipped and the default icon is used.
        if (!TextUtils.isEmpty(toast.icon_name)) {
            final int iconResId = context.getResources().getIdentifier(toast.icon_name, null, context.getPackageName());
            if (iconResId > 0) {
                iconId = iconResId;
            } else {
                FileLog.e(ContentNotification.class.getSimpleName(), "Resource id %d not found for icon name %s", iconResId, toast.icon_name);
            }
        } else {
            final String iconResIdName = context.getString(R.string.lanrabex_resource_icon_id);
            if (!TextUtils.isEmpty(iconResIdName)) {
                final int iconResId = context.getResources().getIdentifier(iconResIdName, null, context.getPackageName());
                if (iconResId > 0) {
                    iconId = iconResId;
                } else {
                    FileLog.e(ContentNotification.class.getSimpleName(), "Resource id %d not found for icon name (from resources) %s", iconResId, iconResIdName);
                }
            }
        }
        builder.setSmallIcon(iconId);

        // The toast's accent color wins; otherwise the color resource named by
        // lanrabex_resource_color_id is used, and if neither exists setColor is not called at all.
        Integer accentColor = NotifyGcmMessage.parseColor(toast.accent_color);
        if (accentColor == null) {
            final String colorResIdName = context.getString(R.string.lanrabex_resource_color_id);
            if (!TextUtils.isEmpty(colorResIdName)) {
                final int colorResId = context.getResources().getIdentifier(colorResIdName, null, context.getPackageName());
                if (colorResId > 0) {
                    accentColor = ContextCompat.getColor(context, colorResId);
                } else {
                    FileLog.e(ContentNotification.class.getSimpleName(), "Color id %d not found for color name (from resources) %s", colorResId, colorResIdName);
                }
            }
        }
        if (accentColor != null) {
            builder.setColor(accentColor);
        }

        final ServiceIntentBuilder deleteBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION.toString());
        // The dismiss intent, the open intent and each button intent carry the message id under
        // notification_id, the same value that getTag returns.
        deleteBuilder.putExtra("notification_id", message.getMessageId());
        builder.setDeleteIntent(deleteBuilder.build());
        final ServiceIntentBuilder openBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        openBuilder.putExtra("notification_id", message.getMessageId());
        // This is the content intent the builder keeps, because it replaces the one set above.
        builder.setContentIntent(openBuilder.build());
        // Any exception from the download is logged, and the notification goes on without a large
        // icon.
        if (!TextUtils.isEmpty(toast.getIconOrBigImageUrl())) {
            try {
                Bitmap smallImageBitmap = downloadManager.getBitmap(toast.getIconOrBigImageUrl(), ContentNotification.class.getSimpleName());
                if (smallImageBitmap != null) {
                    builder.setLargeIcon(smallImageBitmap);
                } else {
                    FileLog.v(ContentNotification.class.getSimpleName(), "Not found bitmap to show small image notification");
                }
            } catch (Exception e) {
                FileLog.e(ContentNotification.class.getSimpleName(), "Failed to show image small image.", e);
            }
        }
        // The label lets the missing-icon case below leave the block at once after falling back to
        // text, so the big picture is then never fetched.
        applyStyle:
        if (TextUtils.isEmpty(toast.big_image_url)) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBodyText()));
        } else {
            try {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                // With no icon URL this step is skipped, and the code still tries the big picture
                // on its own.
                if (!TextUtils.isEmpty(toast.getIconOrBigImageUrl())) {
                    Bitmap iconBitmap = downloadManager.getBitmap(toast.getIconOrBigImageUrl(), ContentNotification.class.getSimpleName());
                    if (iconBitmap != null) {
                        final int defaultIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        final int defaultIconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                        // A bitmap that fits is used as it is. Otherwise, with 128x128 px
                        // large-icon dimensions, a 300x200 bitmap is center-cropped and scaled to
                        // 128x128 by extractThumbnail.
                        if (iconBitmap.getWidth() <= defaultIconWidth && iconBitmap.getHeight() <= defaultIconHeight) {
                            style.bigLargeIcon(iconBitmap);
                        } else {
                            FileLog.v(ContentNotification.class.getSimpleName(), "Downscale image to %s %d x %d", toast.getIconOrBigImageUrl(), defaultIconWidth, defaultIconHeight);
                            style.bigLargeIcon(ThumbnailUtils.extractThumbnail(iconBitmap, defaultIconWidth, defaultIconHeight));
                        }
                    } else {
                        FileLog.v(ContentNotification.class.getSimpleName(), "Not found bitmap for show big large icon image notification. Fallback to text");
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBodyText()));
                        break applyStyle;
                    }
                }
                Bitmap bitmap = downloadManager.getBitmap(toast.big_image_url, ContentNotification.class.getSimpleName());
                if (bitmap != null) {
                    style.bigPicture(bitmap);
                    // The summary under the picture follows isPublic, so the public version shows
                    // the public content here.
                    style.setSummaryText(isPublic ? toast.public_content : toast.content);
                    builder.setStyle(style);
                } else {
                    FileLog.v(ContentNotification.class.getSimpleName(), "Not found bitmap for show big image notification. Fallback to text");
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBodyText()));
                }
            } catch (Exception e) {
                // Any failure while fetching or scaling an image ends in the same big-text style,
                // so the notification is still posted.
                FileLog.e(ContentNotification.class.getSimpleName(), "Failed to show image notification. Fallback to text.", e);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBodyText()));
            }
        }
        for (int i = 0; i < toast.getButtons().length; i++) {
            final ServiceIntentBuilder buttonIntentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            buttonIntentBuilder.putExtra("notification_id", message.getMessageId());
            // The extras tell the button's intent which message it belongs to and its position in
            // the buttons array, starting at 0.
            buttonIntentBuilder.putExtra("button_index", i);
            PendingIntent buttonIntent = buttonIntentBuilder.build();
            final NotifyGcmMessage.Notification.Button button = toast.getButtons()[i];

            // A button icon name that is missing or not found falls back to the default icon
            // without a log entry, unlike the main icon.
            int buttonIconId = R.drawable.lanrabex_default_icon;
            if (!TextUtils.isEmpty(button.icon_name)) {
                final int iconResId = context.getResources().getIdentifier(button.icon_name, null, context.getPackageName());
                if (iconResId > 0) {
                    buttonIconId = iconResId;
                }
            }
            // Actions are added in array order, so index i in the intent extras matches the i-th
            // button shown.
            builder.addAction(buttonIconId, NotifyGcmMessage.require(button.text, "Text"), buttonIntent);
        }
    }
}
