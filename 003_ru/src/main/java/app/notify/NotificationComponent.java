package app.notify;

import androidx.annotation.NonNull;

import components.InjectedHandler;
import components.InjectedReceiver;
import components.InjectedService;
import dagger.Component;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NotifyApi;

/**
 * Dagger builds this graph from the three modules plus whatever ApiComponent exposes.
 */
@Component(dependencies = {
        ApiComponent.class
},
        modules = {
                TrackerModule.class,
                ApplicationModule.class,
                ContextModule.class
        })
public interface NotificationComponent {

    NotificationApi get();

    // The inject methods fill the @Inject members of the given instance.
    void inject(@NonNull InjectedService context);

    void inject(@NonNull InjectedHandler context);

    void inject(@NonNull NotifyApi context);

    void inject(@NonNull InjectedReceiver context);

    void inject(@NonNull BaseNotifyLogic context);

}
