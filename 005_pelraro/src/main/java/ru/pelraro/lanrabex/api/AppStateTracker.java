/*
 * Plugin contract that exposes the app's AppSession through getStateTracker.
 */
package ru.pelraro.lanrabex.api;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface AppStateTracker extends ApiPlugin {

    AppSession getStateTracker();
}
