/*
 * Dagger component interface built from NotifyApiModule, ApplicationModule and
 * LifecycleCallbacksModule on top of a required ApiComponent dependency. Its inject methods fill
 * the injected members of a LogicManager, LogicReceiver or PushHandler, and getApi hands out the
 * NotificationApi binding.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Component;

import ru.pelraro.lanrabex.logic.LogicManager;
import ru.pelraro.lanrabex.logic.handlers.LogicReceiver;
import ru.pelraro.lanrabex.logic.handlers.PushHandler;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;

@Component(modules = {NotifyApiModule.class, ApplicationModule.class, LifecycleCallbacksModule.class}, dependencies = {ApiComponent.class})
public interface NotifyApiComponent {
    void inject(@NonNull LogicManager logicManager);

    void inject(@NonNull LogicReceiver receiver);

    NotificationApi getApi();

    void inject(@NonNull PushHandler pushHandler);
}
