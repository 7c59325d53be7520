/*
 * Plugin interface that reports the application's current session state as an AppSession.
 */
package ru.pelraro.lanrabex.api;

import app.notify.AppSession;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface AppStateTracker extends ApiPlugin
{
    AppSession getAppState();
}
