/*
 * Dagger factory for SessionStateTracker: each get() builds a new tracker, fetching the ApiManager
 * and MessageBus immediately. It hands over the session id generator and the event manager as Lazy
 * wrappers that resolve on first use. In NotificationComponentImpl the event manager provider is
 * the task scheduler, and that scheduler's own factory needs this tracker. Keeping the event
 * manager lazy means building the tracker does not call back into that cycle.
 */
package app.notify;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class CoreLogicFactory implements Factory<SessionStateTracker> {
    public final Provider<ApiManager> apiManagerProvider;
    public final Provider<EventManager> eventManagerProvider;
    public final Provider<MessageBus> messageBusProvider;
    public final Provider<SessionIdGenerator> sessionIdGeneratorProvider;

    public CoreLogicFactory(Provider<ApiManager> apiManagerProvider, Provider<MessageBus> messageBusProvider, Provider<SessionIdGenerator> sessionIdGeneratorProvider, Provider<EventManager> eventManagerProvider) {
        this.apiManagerProvider = apiManagerProvider;
        this.messageBusProvider = messageBusProvider;
        this.sessionIdGeneratorProvider = sessionIdGeneratorProvider;
        this.eventManagerProvider = eventManagerProvider;
    }

    @Override // javax.inject.Provider
    public SessionStateTracker get() {
        return new SessionStateTracker(this.apiManagerProvider.get(), this.messageBusProvider.get(), DoubleCheck.lazy(this.sessionIdGeneratorProvider), DoubleCheck.lazy(this.eventManagerProvider));
    }
}
