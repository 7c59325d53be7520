/*
 * Binds the base stage loop to an InAppLogicStateFactory built from the given
 * NotificationComponent.
 */
package ru.pelraro.lanrabex.logic;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotificationComponent;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.logic.factory.InAppLogicStateFactory;

public final class DefaultNotifyLogic extends BaseNotifyLogic {

	public DefaultNotifyLogic(@NonNull final InAppObject inAppObject, @NonNull final NotificationComponent notificationComponent) {
		// Each instance receives its own new state factory.
		super(new InAppLogicStateFactory(notificationComponent), inAppObject);
	}
}
