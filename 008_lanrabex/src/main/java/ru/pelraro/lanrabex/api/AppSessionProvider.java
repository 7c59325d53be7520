package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Provider of App Session
 */
public interface AppSessionProvider extends ApiPlugin {
    /**
     * Get app session
     *
     * @return returns AppSession instance
     */
    @NonNull
    AppSession getSession();
}
