/*
 * Builds a notification logic over the given stored data, with its states produced by an in-app
 * state factory that is bound to the supplied API listener.
 */
package ru.pelraro.lanrabex.logic;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiListener;
import ru.pelraro.lanrabex.logic.factory.NotifyInAppStateFactory;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyInAppLogic extends BaseNotifyLogic {

    public NotifyInAppLogic(@NonNull NotifyLogicData data,
                            @NonNull NotifyApiListener apiListener) {
        super(new NotifyInAppStateFactory(apiListener), data);
    }
}
