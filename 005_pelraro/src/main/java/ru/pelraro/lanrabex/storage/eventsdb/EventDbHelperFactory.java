/*
 * Dagger-style factory that builds a new EventDbHelper on each get(), taking the Context from the
 * provider at that moment. It caches nothing.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventDbHelperFactory implements Factory<EventDbHelper> {

    private final Provider<Context> contextProvider;

    private EventDbHelperFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static EventDbHelperFactory create(Provider<Context> contextProvider) {
        return new EventDbHelperFactory(contextProvider);
    }

    @Override
    public EventDbHelper get() {
        return new EventDbHelper(
                contextProvider.get()
        );
    }
}
