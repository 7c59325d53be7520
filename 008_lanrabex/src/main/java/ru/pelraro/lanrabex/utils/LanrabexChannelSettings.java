/*
 * Supplies the app's string resource ids for a low and a high notification channel (id, name and
 * description), plus a LED color resource, to the NotificationChannelSettings base class. The
 * package-private constructor is marked @Inject so Dagger can build it, and ChannelSettingsFactory
 * also creates instances directly.
 */
package ru.pelraro.lanrabex.utils;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.ui.notifications.NotificationChannelSettings;

public final class LanrabexChannelSettings extends NotificationChannelSettings {
	@Inject
	LanrabexChannelSettings() {}

	@Override
	protected int getLowNotificationIdRes() {
		return R.string.lanrabex_low_notification_id;
	}

	@Override
	protected int getLowNotificationNameRes() {
		return R.string.lanrabex_low_notification_name;
	}

	@Override
	protected int getLowNotificationDescriptionRes() {
		return R.string.lanrabex_low_notification_description;
	}

	@Override
	protected int getHighNotificationIdRes() {
		return R.string.lanrabex_high_notification_id;
	}

	@Override
	protected int getHighNotificationNameRes() {
		return R.string.lanrabex_high_notification_name;
	}

	@Override
	protected int getHighNotificationDescriptionRes() {
		return R.string.lanrabex_high_notification_description;
	}

	@Override
	protected int getLedColorRes() {
		// The LED color is given as a string resource id rather than a color resource.
		return R.string.lanrabex_resource_led_color_id;
	}
}
