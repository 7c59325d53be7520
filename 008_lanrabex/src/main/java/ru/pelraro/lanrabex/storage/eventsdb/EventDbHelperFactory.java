/*
 * Dagger factory that builds a new EventDbHelper on every get(), reading the Context from the
 * injected provider at that moment rather than when the factory is created.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventDbHelperFactory implements Factory<EventDbHelper> {
    private final Provider<Context> contextProvider;

    private EventDbHelperFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    public static EventDbHelperFactory create(Provider<Context> provider) {
        return new EventDbHelperFactory(provider);
    }

    @Override
    public final EventDbHelper get() {
        return new EventDbHelper(this.contextProvider.get());
    }
}
