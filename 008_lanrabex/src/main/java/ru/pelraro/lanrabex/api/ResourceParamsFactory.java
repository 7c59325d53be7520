/*
 * Dagger factory that creates a new ResourceParams on every get() call and resolves the Context
 * provider each time, and create is the only way to obtain it.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResourceParamsFactory implements Factory<ResourceParams> {
    private final Provider<Context> contextProvider;

    private ResourceParamsFactory(final Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final ResourceParams get() {
        return new ResourceParams(this.contextProvider.get());
    }

    /**
     * Does not call the provider.
     */
    public static ResourceParamsFactory create(final Provider<Context> contextProvider) {
        return new ResourceParamsFactory(contextProvider);
    }
}
