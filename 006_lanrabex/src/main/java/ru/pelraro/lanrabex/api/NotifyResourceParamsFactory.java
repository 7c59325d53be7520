/*
 * Dagger factory that builds a new NotifyResourceParams from the Context its provider supplies.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyResourceParamsFactory implements Factory<NotifyResourceParams> {
    private final Provider<Context> contextProvider;

    private NotifyResourceParamsFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    /**
     * The constructor is private, so instances come only through this method.
     */
    public static NotifyResourceParamsFactory create(Provider<Context> provider) {
        return new NotifyResourceParamsFactory(provider);
    }

    @Override
    public final NotifyResourceParams get() {
        // Nothing is cached: each call asks the provider again and builds a fresh object.
        return new NotifyResourceParams((Context) this.contextProvider.get());
    }
}
