/*
 * Declares the scoped component that exposes DebugApi, fed by ApiComponent plus the debug and
 * application modules.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Component;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;

@NotificationScope
@Component(dependencies = {ApiComponent.class}, modules = {DebugModule.class, ApplicationModule.class})
public interface DebugComponent {

    DebugApi debugApi();
}
