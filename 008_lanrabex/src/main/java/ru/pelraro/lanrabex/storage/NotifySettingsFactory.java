/*
 * Factory that produces a NotifySettings from the API manager and context supplied by its two
 * providers.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;

public final class NotifySettingsFactory implements Factory<NotifySettings> {

    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<Context> contextProvider;

    private NotifySettingsFactory(Provider<ApiManager> provider, Provider<Context> provider2) {
        this.apiManagerProvider = provider;
        this.contextProvider = provider2;
    }

    public static NotifySettingsFactory create(Provider<ApiManager> provider, Provider<Context> provider2) {
        return new NotifySettingsFactory(provider, provider2);
    }

    @Override
    public final NotifySettings get() {
        // The factory caches nothing, so two get calls yield two separate NotifySettings objects,
        // each built from whatever the providers return at that moment.
        return new NotifySettings(this.apiManagerProvider.get(), this.contextProvider.get());
    }
}
