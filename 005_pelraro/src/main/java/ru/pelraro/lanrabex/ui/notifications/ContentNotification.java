/*
 * Turns a push message of type NOTIFICATION into an Android notification. fillBuilder fills the
 * builder from the message's toast: title, text, icon, accent colour, images, and the delete, open
 * and button intents. When a public title and public content are both present, it also attaches a
 * separate public version. On Android O and later, getChannel and getGroup build a channel and a
 * channel group from the message's fields, and getChannelId falls back to the built-in high or low
 * channel id string. Every content accessor goes through requireNotification, so any other message
 * type fails there.
 */
package ru.pelraro.lanrabex.ui.notifications;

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
     * Used as the log tag and also passed as the second argument to every
     * downloadManager.getBitmap call.
     */
    private static final String TAG = "ContentNotification";

    /**
     * Fixed at construction; when true, getChannelId and the public version use the low channel id
     * and never look at a custom channel.
     */
    private final boolean silent;
    private final NotifyDownloadManager downloadManager;
    private final NotifyGcmMessage message;

    /**
     * Holds the channel built by getChannel. It is assigned only after a successful build, so a
     * null result is worked out again on the next call.
     */
    private NotificationChannel notificationChannel;

    public ContentNotification(@NonNull Context context,
                               @NonNull NotifyDownloadManager downloadManager,
                               @NonNull NotifyGcmMessage message,
                               boolean silent) {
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
        // In-app messages are keyed by message id and all others by push id. applyToast puts the
        // same value into every intent's "notification_id" extra, so the tag and the intents name
        // the same notification.
        return message.type == NotifyGcmMessage.MessageType.INAPP ? message.getMessageId() : message.getPushId();
    }

    // Returns the notification part of the message, failing if the message carries none
    private NotifyGcmMessage.Notification requireNotification() throws NotifyGcmMessage.IllegalContentException {
        // The type is checked before the field, so a message of another type fails even if its
        // notification field is set.
        if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
            throw new NotifyGcmMessage.IllegalContentException("No notification for type " + message.type);
        }
        if (message.notification == null) {
            FileLog.e("NotifyGcmMessage", "Notification must be set");
            throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
        }
        return message.notification;
    }

    @Override
    public void fillBuilder(NotificationCompat.Builder builder) throws IllegalArgumentException {
        // The base fill runs first, so for any builder property that both set, the values applied
        // below win, because builder setters overwrite.
        super.fillBuilder(builder);

        try {
            final NotifyGcmMessage.Notification notification = requireNotification();

            // toast
            final NotifyGcmMessage.Notification.Toast toast = NotifyGcmMessage.getRequired(notification.toast, "Toast");
            // A public version needs both public fields; for example, a public_title with an empty
            // public_content gives no public version at all.
            final boolean hasPublicVersion = !TextUtils.isEmpty(toast.public_content) && !TextUtils.isEmpty(toast.public_title);
            applyToast(builder, toast, false);

            // public version
            if (hasPublicVersion) {
                // The public builder picks its channel only from the silent flag, not from the
                // custom channel that getChannel may build.
                final String channelId = isSilent() ? context.getString(R.string.lanrabex_low_notification_id) : context.getString(R.string.lanrabex_high_notification_id);
                final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, channelId);
                applyToast(publicBuilder, toast, true);
                builder.setPublicVersion(publicBuilder.build());
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            // The checked content exception is rethrown unchecked, which matches the
            // IllegalArgumentException that this override declares.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getChannelId() {
        if (isSilent()) {
            return context.getString(R.string.lanrabex_low_notification_id);
        } else {
            // Before O no channel is consulted. From O on, a null channel, from missing channel_id
            // or channel_name or a failed build, or one with an empty id falls back to the high
            // channel id.
            final NotificationChannel channel = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null : getChannel();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channel == null || TextUtils.isEmpty(channel.getId())) {
                return context.getString(R.string.lanrabex_high_notification_id);
            } else {
                return channel.getId();
            }
        }

    }

    @Override
    public boolean isSilent() {
        return this.silent;
    }

    @Override
    public NotificationChannel getChannel() {
        // Notification channels exist only from API 26 (O), so older devices always get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        if (notificationChannel != null) {
            return notificationChannel;
        }
        try {
            final NotifyGcmMessage.Notification notification;
            notification = requireNotification();
            String channelId = "";
            // A custom channel needs both channel_id and channel_name; if either is empty, null is
            // returned and getChannelId uses the high id.
            if (!TextUtils.isEmpty(notification.channel_id) && !TextUtils.isEmpty(notification.channel_name)) {
                channelId = notification.channel_id;
            } else {
                return null;
            }
            final String channelName = notification.channel_name;
            final int importance;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                importance = 0;
            } else {
                if (notification.channel_importance == null) {
                    // This exception is caught below, logged, and turned into a null channel.
                    throw new NotifyGcmMessage.IllegalContentException("channel_importance (ChannelImpotrance) cannot be null!");
                }
                switch (notification.channel_importance) {
                    case LOW:
                        importance = NotificationManager.IMPORTANCE_LOW;
                        break;
                    case DEFAULT:
                        importance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                    case HIGH:
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    default:
                        // Any other importance value throws IllegalArgumentException, which the
                        // catch below does not handle, so it reaches the caller.
                        throw new IllegalArgumentException();

                }
            }
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(notification.channel_description);

            // Lights need use_led == 1 and a led_color that parses. A missing color keeps them off.
            final Integer ledColor = hasLedLight() ? NotifyGcmMessage.parseColorValue(notification.led_color) : null;
            if (ledColor != null) {
                channel.enableLights(true);
                channel.setLightColor(ledColor);
            } else {
                channel.enableLights(false);
            }

            if (hasVibration()) {
                channel.enableVibration(true);
                // In Android vibration patterns the first value is a wait and the second a
                // vibration, so this waits 500 ms and then vibrates 500 ms.
                channel.setVibrationPattern(new long[] { 500, 500 });
            } else {
                channel.enableVibration(false);
            }

            // Without sound the importance is forced to LOW whatever channel_importance says; for
            // example, HIGH with use_sound 0 ends up LOW.
            if (!hasSound()) {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
            // This uses the same condition as getGroup, so the channel refers to a group only when
            // getGroup would build that group.
            if (!TextUtils.isEmpty(notification.group_id) && !TextUtils.isEmpty(notification.group_name)) {
                channel.setGroup(notification.group_id);
            }
            notificationChannel = channel;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.e(TAG, "Failed to build notification channel", e);
            return null;
        }
        return notificationChannel;
    }

    @Override
    public NotificationChannelGroup getGroup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        try {
            final NotifyGcmMessage.Notification notification;
            notification = requireNotification();
            String groupId = "";
            // Both group_id and group_name must be non-empty; otherwise there is no group, and
            // getChannel also leaves the channel ungrouped.
            if (!TextUtils.isEmpty(notification.group_id) && !TextUtils.isEmpty(notification.group_name)) {
                groupId = notification.group_id;
            } else {
                return null;
            }
            final String groupName = notification.group_name;
            return new NotificationChannelGroup(groupId, groupName);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            FileLog.e(TAG, "Failed to build notification channel group", e);
            return null;
        }
    }

    @Override
    public boolean hasVibration() {
        try {
            final NotifyGcmMessage.Notification notification = requireNotification();
            // Only the exact value 1 turns vibration on; null, 0 or 2 all mean off.
            return notification.use_vibration != null && notification.use_vibration.intValue() == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean hasLedLight() {
        try {
            final NotifyGcmMessage.Notification notification = requireNotification();
            // Only the exact value 1 enables the LED; getChannel also needs led_color to parse
            // before it turns lights on.
            return notification.use_led != null && notification.use_led.intValue() == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean hasSound() {
        try {
            final NotifyGcmMessage.Notification notification = requireNotification();
            // Only the exact value 1 enables sound; otherwise getChannel lowers the channel to
            // IMPORTANCE_LOW.
            return notification.use_sound != null && notification.use_sound.intValue() == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isOngoing() {
        return false;
    }

    @Override
    public int getLedColor() {
        try {
            // Unlike getChannel, this ignores use_led and returns the parsed led_color whenever it
            // parses; otherwise it returns -1.
            final Integer ledColor = NotifyGcmMessage.parseColorValue(requireNotification().led_color);
            if (ledColor == null) {
                return -1;
            }
            return ledColor;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Uri getSoundUri() {
        // The sound defaults to the system notification ringtone and is replaced only if the
        // configured resource name resolves.
        final String soundName = context.getString(R.string.lanrabex_resource_sound);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!TextUtils.isEmpty(soundName)) {
            // With a null defType, getIdentifier needs the type inside the name itself, such as
            // type/entry. It returns 0 when nothing matches, which is why the check is id > 0.
            final int id = context.getResources().getIdentifier(soundName, null, context.getPackageName());
            if (id > 0) {
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + context.getResources().getResourcePackageName(id)
                        + '/' + context.getResources().getResourceTypeName(id)
                        + '/' + context.getResources().getResourceEntryName(id)
                );
            } else {
                FileLog.e(TAG, "Sound id %d not found for sound name (from resources) %s", id, soundName);
            }
        }
        return soundUri;
    }

    @Override
    public boolean shouldReplacePrevious() {
        return false;
    }

    @Nullable
    @Override
    public Long getOngoingTimeout() {
        return null;
    }

    private void applyToast(@NonNull NotificationCompat.Builder builder,
                            @NonNull NotifyGcmMessage.Notification.Toast toast,
                            boolean isPublicVersion) throws NotifyGcmMessage.IllegalContentException {
        // The public version shows the public title and content; the ticker below always uses the
        // private content.
        builder.setContentTitle(isPublicVersion ? toast.public_title : toast.title);
        builder.setContentText(isPublicVersion ? toast.public_content : toast.content);
        builder.setTicker(toast.content);

        builder.setWhen(message.timestamp);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));

        // The icon is chosen in this order: toast.icon_name, then the name in the icon string
        // resource, then the default drawable. An icon_name that is set but does not resolve goes
        // straight to the default, without trying the string resource.
        int iconResId = R.drawable.lanrabex_default_icon;
        if (!TextUtils.isEmpty(toast.icon_name)) {
            final int id = context.getResources().getIdentifier(toast.icon_name, null, context.getPackageName());
            if (id > 0) {
                iconResId = id;
            } else {
                FileLog.e(TAG, "Resource id %d not found for icon name %s", id, toast.icon_name);
            }
        } else {
            final String resourceIconName = context.getString(R.string.lanrabex_resource_icon_id);
            if (!TextUtils.isEmpty(resourceIconName)) {
                final int id = context.getResources().getIdentifier(resourceIconName, null, context.getPackageName());
                if (id > 0) {
                    iconResId = id;
                } else {
                    FileLog.e(TAG, "Resource id %d not found for icon name (from resources) %s", id, resourceIconName);
                }
            }
        }
        builder.setSmallIcon(iconResId);

        // The accent colour comes from toast.accent_color, or else from the colour resource named
        // by a string resource. If neither resolves, no colour is set at all.
        Integer color = NotifyGcmMessage.parseColorValue(toast.accent_color);
        if (color == null) {
            final String resourceColorName = context.getString(R.string.lanrabex_resource_color_id);
            if (!TextUtils.isEmpty(resourceColorName)) {
                final int id = context.getResources().getIdentifier(resourceColorName, null, context.getPackageName());
                if (id > 0) {
                    color = ContextCompat.getColor(context, id);
                } else {
                    FileLog.e(TAG, "Color id %d not found for color name (from resources) %s", id, resourceColorName);
                }
            }
        }
        if (color != null) {
            builder.setColor(color);
        }

        // dismiss intent
        final ServiceIntentBuilder discardIntentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION.toString());
        // The dismiss intent carries the same id as getTag, so the handler of the delete action
        // can find the message.
        discardIntentBuilder.putExtra("notification_id", message.type == NotifyGcmMessage.MessageType.INAPP ? message.getMessageId() : message.getPushId());
        builder.setDeleteIntent(discardIntentBuilder.build());

        // open intent
        final ServiceIntentBuilder openIntentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        openIntentBuilder.putExtra("notification_id", message.type == NotifyGcmMessage.MessageType.INAPP ? message.getMessageId() : message.getPushId());
        builder.setContentIntent(openIntentBuilder.build());

        // small image
        if (!TextUtils.isEmpty(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url)) {
            try {
                final Bitmap bitmap = downloadManager.getBitmap(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url, TAG);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                } else {
                    FileLog.v(TAG, "Not found bitmap to show small image notification");
                }
            } catch (Exception e) {
                FileLog.e(TAG, "Failed to show image small image.", e);
            }
        }

        // text style
        styleBlock:
        if (TextUtils.isEmpty(toast.big_image_url)) {
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            // The expanded text is big_content, or content when big_content is empty; every text
            // fallback below uses the same rule.
            builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(toast.big_content) ? toast.content : toast.big_content));
        } else { // image style
            try {
                final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

                // The same icon source as above is fetched again, here to serve as the big large
                // icon in the expanded picture view.
                if (!TextUtils.isEmpty(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url)) {
                    final Bitmap bitmap = downloadManager.getBitmap(TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url, TAG);
                    if (bitmap != null) {
                        final int maxWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        final int maxHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                        // A bitmap that fits is used as it is. A larger one, for example 512x512
                        // against a 64x64 limit, is centre-cropped and scaled to exactly maxWidth
                        // x maxHeight.
                        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
                            style.bigLargeIcon(bitmap);
                        } else {
                            // scale image
                            FileLog.v(TAG, "Downscale image to %s %d x %d", TextUtils.isEmpty(toast.icon_url) ? toast.big_image_url : toast.icon_url , maxWidth, maxHeight);
                            final Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, maxWidth, maxHeight);
                            style.bigLargeIcon(scaledBitmap);
                        }
                    } else {
                        FileLog.v(TAG, "Not found bitmap for show big large icon image notification. Fallback to text");
                        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(toast.big_content) ? toast.content : toast.big_content));
                        // When the icon bitmap is missing, the big picture is never fetched and
                        // the notification keeps the text style.
                        break styleBlock;
                    }
                }

                // If icon_url is empty, this is the same URL as the icon fetched above.
                final Bitmap bitmap = downloadManager.getBitmap(toast.big_image_url, TAG);
                if (bitmap != null) {
                    style.bigPicture(bitmap);
                    // The summary follows the public or private content, so the lock-screen
                    // version does not show the private text.
                    style.setSummaryText(isPublicVersion ? toast.public_content : toast.content);
                    builder.setStyle(style);
                } else {
                    FileLog.v(TAG, "Not found bitmap for show big image notification. Fallback to text");
                    final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(toast.big_content) ? toast.content : toast.big_content));
                }
            } catch (Exception e) {
                FileLog.e(TAG, "Failed to show image notification. Fallback to text.", e);
                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                builder.setStyle(bigTextStyle.bigText(TextUtils.isEmpty(toast.big_content) ? toast.content : toast.big_content));
            }
        }

        // actions
        final NotifyGcmMessage.Notification.Button[] buttons = toast.buttons == null ? NotifyGcmMessage.getEmptyButtons() : toast.buttons;
        for (int i = 0; i < buttons.length; i++) {
            // create action intent
            final ServiceIntentBuilder buttonIntentBuilder = new ServiceIntentBuilder(context, BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            buttonIntentBuilder.putExtra("notification_id", message.type == NotifyGcmMessage.MessageType.INAPP ? message.getMessageId() : message.getPushId());
            // The index is the button's 0-based position in the array, which tells the button
            // handler which button was pressed.
            buttonIntentBuilder.putExtra("button_index", Integer.valueOf(i));
            final PendingIntent intent = buttonIntentBuilder.build();

            final NotifyGcmMessage.Notification.Button button = buttons[i];
            int buttonIconResId = R.drawable.lanrabex_default_icon;
            // Button icons have no string-resource fallback: an icon_name that is empty or does
            // not resolve gives the default drawable.
            if (!TextUtils.isEmpty(button.icon_name)) {
                final int id = context.getResources().getIdentifier(button.icon_name, null, context.getPackageName());
                if (id > 0) {
                    buttonIconResId = id;
                }
            }

            // One action is added per button, in array order, with its text passed through
            // NotifyGcmMessage.requireNonEmpty.
            builder.addAction(buttonIconResId, NotifyGcmMessage.requireNonEmpty(button.text, "Text"), intent);
        }
    }
}
