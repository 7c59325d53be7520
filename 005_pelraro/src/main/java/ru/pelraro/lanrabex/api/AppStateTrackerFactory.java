/*
 * Builds AppStateTrackerImpl instances for dependency injection from four providers. Each get()
 * call creates a new tracker. ApiManager and MessageBus are resolved at that moment, while
 * SessionIdGenerator and EventManager stay behind lazy wrappers until the tracker first needs
 * them.
 */
package ru.pelraro.lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class AppStateTrackerFactory implements Factory<AppStateTrackerImpl> {

    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<MessageBus> messageBusProvider;
    private final Provider<SessionIdGenerator> sessionIdGeneratorProvider;
    private final Provider<EventManager> eventManagerProvider;

    private AppStateTrackerFactory(Provider<ApiManager> apiManagerProvider,
                                   Provider<MessageBus> messageBusProvider,
                                   Provider<SessionIdGenerator> sessionIdGeneratorProvider,
                                   Provider<EventManager> eventManagerProvider) {
        this.apiManagerProvider = apiManagerProvider;
        this.messageBusProvider = messageBusProvider;
        this.sessionIdGeneratorProvider = sessionIdGeneratorProvider;
        this.eventManagerProvider = eventManagerProvider;
    }

    /**
     * This is the only way to obtain the factory, since the constructor is private; it just stores
     * the providers and resolves nothing yet.
     */
    public static AppStateTrackerFactory create(Provider<ApiManager> apiManagerProvider,
                                                Provider<MessageBus> messageBusProvider,
                                                Provider<SessionIdGenerator> sessionIdGeneratorProvider,
                                                Provider<EventManager> eventManagerProvider) {
        return new AppStateTrackerFactory(apiManagerProvider, messageBusProvider, sessionIdGeneratorProvider, eventManagerProvider);
    }

    @Override
    public final AppStateTrackerImpl get() {
        // DoubleCheck.lazy makes each wrapper call its provider at most once and reuse the result,
        // so one tracker sees a single generator and a single event manager however often the
        // wrapper is read.
        return new AppStateTrackerImpl(
                apiManagerProvider.get(),
                messageBusProvider.get(),
                DoubleCheck.lazy(sessionIdGeneratorProvider),
                DoubleCheck.lazy(eventManagerProvider)
        );
    }
}
