/*
 * Dagger component joining the debug module and ApplicationModule, taking other bindings from
 * ApiComponent, and exposing NotifyDebugApi.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Component;

import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;

@Component(
        modules = {NotifyDebugModule.class, ApplicationModule.class},
        dependencies = ApiComponent.class
)
public interface NotifyDebugComponent {
    NotifyDebugApi getApi();
}
