/*
 * Supplies string resource ids for the low- and high-importance notification channels (id, name
 * and description), plus the LED colour, to the shared NotificationChannelSettings base. Each
 * getter returns a fixed resource, and the injectable constructor takes no dependencies.
 */
package ru.pelraro.lanrabex.utils;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.ui.notifications.NotificationChannelSettings;

public class NotifyChannelSettings extends NotificationChannelSettings {

    @Inject
    public NotifyChannelSettings() {
    }

    @Override
    public int getLowNotificationIdRes() {
        return R.string.lanrabex_low_notification_id;
    }

    @Override
    public int getLowNotificationNameRes() {
        return R.string.lanrabex_low_notification_name;
    }

    @Override
    public int getLowNotificationDescriptionRes() {
        return R.string.lanrabex_low_notification_description;
    }

    @Override
    public int getHighNotificationIdRes() {
        return R.string.lanrabex_high_notification_id;
    }

    @Override
    public int getHighNotificationNameRes() {
        return R.string.lanrabex_high_notification_name;
    }

    @Override
    public int getHighNotificationDescriptionRes() {
        return R.string.lanrabex_high_notification_description;
    }

    @Override
    public int getLedColorRes() {
        // The LED colour is given as a string resource id, not a colour resource.
        return R.string.lanrabex_resource_led_color_id;
    }
}
