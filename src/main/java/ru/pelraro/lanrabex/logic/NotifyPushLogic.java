/*
 * Runs the base state machine with push states by supplying a PushStateFactory built from the
 * component that also injects the base class.
 */
package ru.pelraro.lanrabex.logic;

import app.notify.NotificationComponent;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.logic.factory.PushStateFactory;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class NotifyPushLogic extends BaseNotifyLogic {

    public NotifyPushLogic(@NonNull NotifyLogicData data, @NonNull NotificationComponent component) {
        super(new PushStateFactory(component), data, component);
    }
}
