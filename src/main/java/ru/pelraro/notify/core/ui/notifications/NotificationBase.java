package ru.pelraro.notify.core.ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ru.pelraro.notify.core.utils.AlarmReceiver;
import ru.pelraro.notify.core.utils.FileLog;

/**
 * A notification NotificationBarManager can post: identity, channel and alerts come from the
 * subclass, getBuilder assembles them.
 */
public abstract class NotificationBase {

    private static final String LOG_TAG = "NotificationBase";
    private static final int LED_ON_MS = 1000;
    private static final int LED_OFF_MS = 1000;

    @NonNull
    protected final Context context;

    protected NotificationBase(@NonNull Context context) {
        this.context = context;
    }

    public abstract NotificationId getId();

    public abstract String getTag();

    public abstract boolean isSilent();

    public abstract boolean isOngoing();

    @Nullable
    public abstract Long getOngoingTimeout();

    public abstract boolean shouldReplacePrevious();

    public abstract String getChannelId();

    @Nullable
    public abstract NotificationChannel getChannel();

    @Nullable
    public abstract NotificationChannelGroup getGroup();

    public abstract boolean hasVibration();

    public abstract boolean hasSound();

    public abstract boolean hasLedLight();

    public abstract int getLedColor();

    @Nullable
    public abstract Uri getSoundUri();

    /**
     * Fills what is common to every notification; subclasses add their content after calling it.
     */
    protected void fillBuilder(@NonNull NotificationCompat.Builder builder) {
        builder.setOngoing(isOngoing())
                .setAutoCancel(!isOngoing())
                .setOnlyAlertOnce(isOngoing())
                .setPriority(isSilent() ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH);
    }

    /**
     * Sound and lights apply below Android O (from O the channel decides); vibration is set by
     * NotificationBarManagerImpl on the built notification.
     */
    @NonNull
    public NotificationCompat.Builder getBuilder() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId());
        if (!isSilent()) {
            if (hasSound()) {
                final Uri sound = getSoundUri();
                if (sound != null) {
                    builder.setSound(sound);
                } else {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }
            if (hasLedLight()) {
                builder.setLights(getLedColor(), LED_ON_MS, LED_OFF_MS);
            }
        }
        fillBuilder(builder);
        return builder;
    }

    /**
     * Called once the notification has been posted and the user allows it to be seen.
     */
    public void onShown() {
        FileLog.v(LOG_TAG, "notification %s %s shown", getId(), getTag());
    }

    /**
     * Builds a PendingIntent whose broadcast is posted into the SDK as the bus message named by
     * the action, with the extras as its Bundle argument.
     */
    protected static class ServiceIntentBuilder {
        @NonNull
        private final Context context;
        @NonNull
        private final String action;
        @NonNull
        private final Bundle extras = new Bundle();

        public ServiceIntentBuilder(@NonNull Context context, @NonNull String action) {
            this.context = context;
            this.action = action;
        }

        public void putExtra(@NonNull String key, @Nullable String value) {
            extras.putString(key, value);
        }

        public void putExtra(@NonNull String key, int value) {
            extras.putInt(key, value);
        }

        @NonNull
        public PendingIntent build() {
            return AlarmReceiver.createPendingIntent(context, action, extras, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
