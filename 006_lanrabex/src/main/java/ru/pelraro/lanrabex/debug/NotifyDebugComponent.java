/*
 * Declares the injection graph for the debug notification API under NotificationScope, combining
 * NotifyDebugModule's bindings with ApplicationModule and the objects exposed by ApiComponent.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Component;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;

@NotificationScope
@Component(
        modules = {
                NotifyDebugModule.class,
                ApplicationModule.class
        },
        dependencies = {
                ApiComponent.class
        }
)
public interface NotifyDebugComponent {
    // This is the component's only accessor; NotifyDebugApi resolves to NotifyDebugApiImpl through
    // the NotifyDebugModule binding.
    NotifyDebugApi getApi();
}
