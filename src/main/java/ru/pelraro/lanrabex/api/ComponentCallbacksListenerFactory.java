/*
 * Creates ComponentCallbacksListener instances for dependency injection. Each get() builds a new
 * listener with the bus and context resolved immediately and the EventManager deferred behind a
 * lazy wrapper.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.utils.components.MessageBus;

public final class ComponentCallbacksListenerFactory implements Factory<ComponentCallbacksListener> {

    private final Provider<MessageBus> messageBusProvider;
    private final Provider<Context> contextProvider;
    private final Provider<EventManager> eventManagerProvider;

    private ComponentCallbacksListenerFactory(Provider<MessageBus> messageBusProvider,
                                              Provider<Context> contextProvider,
                                              Provider<EventManager> eventManagerProvider) {
        this.messageBusProvider = messageBusProvider;
        this.contextProvider = contextProvider;
        this.eventManagerProvider = eventManagerProvider;
    }

    /**
     * Static entry point, as the constructor is private; the providers are only stored here and
     * are first used in get().
     */
    public static ComponentCallbacksListenerFactory create(Provider<MessageBus> messageBusProvider,
                                                           Provider<Context> contextProvider,
                                                           Provider<EventManager> eventManagerProvider) {
        return new ComponentCallbacksListenerFactory(messageBusProvider, contextProvider, eventManagerProvider);
    }

    @Override
    public final ComponentCallbacksListener get() {
        // DoubleCheck.lazy calls the EventManager provider on first use only and caches the
        // instance, so building a listener does not by itself create an EventManager.
        return new ComponentCallbacksListener(
                messageBusProvider.get(),
                contextProvider.get(),
                DoubleCheck.lazy(eventManagerProvider)
        );
    }
}
