/*
 * Builds AppStateTracker instances from four injected providers. Each call to get() creates a new
 * tracker. ApiManager and MessageBus are fetched at that moment. The SessionIdGenerator and
 * EventManager providers are wrapped with Dagger's DoubleCheck.lazy, so each is resolved on its
 * first use and then reused by that tracker.
 */
package ru.pelraro.lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class AppStateTrackerFactory implements Factory<AppStateTracker> {
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<SessionIdGenerator> sessionIdGeneratorProvider;
    private final Provider<EventManager> eventManagerProvider;

    /**
     * The constructor is private, so instances come only from create().
     */
    private AppStateTrackerFactory(Provider<ApiManager> apiManagerProvider,
                                   Provider<MessageBus> messageBusProvider,
                                   Provider<SessionIdGenerator> sessionIdGeneratorProvider,
                                   Provider<EventManager> eventManagerProvider) {
        this.apiManagerProvider = apiManagerProvider;
        this.messageBusProvider = messageBusProvider;
        this.sessionIdGeneratorProvider = sessionIdGeneratorProvider;
        this.eventManagerProvider = eventManagerProvider;
    }

    public static AppStateTrackerFactory create(Provider<ApiManager> apiManagerProvider,
                                                Provider<MessageBus> messageBusProvider,
                                                Provider<SessionIdGenerator> sessionIdGeneratorProvider,
                                                Provider<EventManager> eventManagerProvider) {
        return new AppStateTrackerFactory(apiManagerProvider, messageBusProvider, sessionIdGeneratorProvider, eventManagerProvider);
    }

    @Override
    public final AppStateTracker get() {
        // Nothing is cached here: repeated get() calls return distinct trackers, each with its own
        // pair of lazy wrappers.
        return new AppStateTracker(apiManagerProvider.get(),
                messageBusProvider.get(),
                DoubleCheck.lazy(sessionIdGeneratorProvider),
                DoubleCheck.lazy(eventManagerProvider)
        );
    }
}
