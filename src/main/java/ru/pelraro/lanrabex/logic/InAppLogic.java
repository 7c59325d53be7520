/*
 * Runs the base state machine with in-app states by supplying an InAppStateFactory built from the
 * component that also injects the base class.
 */
package ru.pelraro.lanrabex.logic;

import app.notify.NotificationComponent;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.logic.factory.InAppStateFactory;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class InAppLogic extends BaseNotifyLogic {

    public InAppLogic(@NonNull NotifyLogicData data, @NonNull NotificationComponent component) {
        super(new InAppStateFactory(component), data, component);
    }
}
