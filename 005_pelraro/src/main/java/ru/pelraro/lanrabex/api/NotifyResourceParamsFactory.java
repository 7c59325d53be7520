/*
 * Dagger factory that builds a new NotifyResourceParams around the Context its provider yields,
 * once per get call, with no caching of its own.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyResourceParamsFactory implements Factory<NotifyResourceParams> {
    private final Provider<Context> context;

    private NotifyResourceParamsFactory(Provider<Context> contextProvider) {
        this.context = contextProvider;
    }

    @Override
    public final NotifyResourceParams get() {
        // The Context is fetched at get time rather than at create, so every call asks the
        // provider again.
        return new NotifyResourceParams((Context) this.context.get());
    }

    public static NotifyResourceParamsFactory create(Provider<Context> contextProvider) {
        return new NotifyResourceParamsFactory(contextProvider);
    }
}
