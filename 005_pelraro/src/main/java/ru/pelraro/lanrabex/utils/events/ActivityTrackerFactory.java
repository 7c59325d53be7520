package ru.pelraro.lanrabex.utils.events;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new tracker on every get(), and each one registers its own lifecycle callbacks with the
 * application.
 */
public final class ActivityTrackerFactory implements Factory<ActivityLifecycleTracker> {

    private final Provider<Context> contextProvider;

    private ActivityTrackerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ActivityTrackerFactory create(Provider<Context> provider) {
        return new ActivityTrackerFactory(provider);
    }

    @Override
    public ActivityLifecycleTracker get() {
        Context context = contextProvider.get();
        return new ActivityLifecycleTracker(context);
    }
}
