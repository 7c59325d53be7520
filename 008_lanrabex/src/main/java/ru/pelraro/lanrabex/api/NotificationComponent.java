/*
 * Dagger component that builds on ApiComponent and the three listed modules, fills injected fields
 * of three notification classes through its inject methods and exposes NotificationApi.
 */
package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;

import dagger.Component;

import ru.pelraro.lanrabex.logic.factory.InAppLogicStateFactory;
import ru.pelraro.lanrabex.storage.NotifyLogic;
import ru.pelraro.lanrabex.storage.state.NotificationStateStore;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;

@Component(
        dependencies = ApiComponent.class,
        modules = {
                NotifyApiModule.class,
                ApplicationModule.class,
                ActivityLifecycleModule.class
        }
)
public interface NotificationComponent {

    // Each inject method only sets fields on an object that is already constructed; it does not
    // create that object.
    void inject(@NonNull InAppLogicStateFactory logicStateFactory);

    void inject(@NonNull NotifyLogic logic);

    void inject(@NonNull NotificationStateStore stateStore);

    NotificationApi getNotificationApi();
}
