/*
 * Builds InstallReferrerComponent instances for Dagger from three providers. Each get call takes
 * the context and settings from their providers at that moment. The EventManager provider is
 * wrapped in DoubleCheck.lazy, so it is queried at most once per component and only when first
 * needed.
 */
package ru.pelraro.lanrabex.utils;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;

public final class InstallReferrerComponentFactory implements Factory<InstallReferrerComponent> {
    private final Provider<Context> contextProvider;

    private final Provider<NotifyApiSettings> settingsProvider;

    private final Provider<EventManager> eventManagerProvider;

    private InstallReferrerComponentFactory(
            Provider<Context> contextProvider,
            Provider<NotifyApiSettings> settingsProvider,
            Provider<EventManager> eventManagerProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.eventManagerProvider = eventManagerProvider;
    }

    /**
     * The constructor is private, so instances come only from this method.
     */
    public static InstallReferrerComponentFactory create(
            Provider<Context> contextProvider,
            Provider<NotifyApiSettings> settingsProvider,
            Provider<EventManager> eventManagerProvider) {
        return
                new InstallReferrerComponentFactory(contextProvider, settingsProvider, eventManagerProvider);
    }

    @Override
    public InstallReferrerComponent get() {
        // No instance is cached; two calls give two components.
        return new InstallReferrerComponent(
                contextProvider.get(),
                settingsProvider.get(),
                DoubleCheck.lazy(eventManagerProvider)
        );
    }

}
