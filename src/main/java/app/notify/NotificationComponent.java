/*
 * Dagger component that builds the notification object graph from ApiComponent's exposed bindings
 * and three modules. It exposes NotificationApi and injects members into five logic and factory
 * classes.
 */
package app.notify;

import androidx.annotation.NonNull;

import dagger.Component;

import ru.pelraro.lanrabex.api.LifecycleCallbacksModule;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.logic.BannerNotifyLogic;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.lanrabex.logic.factory.InAppStateFactory;
import ru.pelraro.lanrabex.logic.factory.PushStateFactory;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NotifyApi;

@Component(dependencies = {
        ApiComponent.class
},
        modules = {
                TrackerModule.class,
                ApplicationModule.class,
                LifecycleCallbacksModule.class
        })
public interface NotificationComponent {

    // Entry point that gives callers the NotificationApi instance from this graph.
    NotificationApi get();

    // Each inject method fills the @Inject members of an instance that was created outside Dagger.
    void inject(@NonNull PushStateFactory context);

    void inject(@NonNull InAppStateFactory context);

    void inject(@NonNull NotifyApi context);

    void inject(@NonNull BannerNotifyLogic context);

    void inject(@NonNull BaseNotifyLogic context);

}
