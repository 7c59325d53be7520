package ru.pelraro.notify.core.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * String resource ids of the library's low and high importance channels.
 */
public abstract class NotificationChannelSettings {

    protected abstract int getLowNotificationIdRes();

    protected abstract int getLowNotificationNameRes();

    protected abstract int getLowNotificationDescriptionRes();

    protected abstract int getHighNotificationIdRes();

    protected abstract int getHighNotificationNameRes();

    protected abstract int getHighNotificationDescriptionRes();

    /**
     * A string resource holding the name of a colour resource (see Utils.getResourceColor).
     */
    protected abstract int getLedColorRes();

    /**
     * The low importance channel: no sound, no vibration, no lights.
     */
    @NonNull
    @RequiresApi(26)
    public NotificationChannel getLowNotificationChannel(@NonNull Context context) {
        final NotificationChannel channel = new NotificationChannel(
                context.getString(getLowNotificationIdRes()),
                context.getString(getLowNotificationNameRes()),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(getLowNotificationDescriptionRes()));
        return channel;
    }
}
