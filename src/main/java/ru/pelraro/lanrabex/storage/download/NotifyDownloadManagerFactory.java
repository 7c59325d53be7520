/*
 * Builds NotifyDownloadManagerImpl instances for Dagger from seven providers stored by the
 * constructor or by create(). Each get() resolves the request factory, message bus, api manager
 * and context at once. It wraps the action executor, content storage and event manager in Lazy
 * handles, so those three providers are asked only when the manager first uses them. Between calls
 * the only shared state is the stored providers.
 */
package ru.pelraro.lanrabex.storage.download;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Dagger factory. Each get() builds a new NotifyDownloadManagerImpl; any single-instance scoping
 * has to come from the caller.
 */
public final class NotifyDownloadManagerFactory implements Factory<NotifyDownloadManagerImpl> {
    /**
     * These fields are final and are read only by get() and its helpers, so the set of providers
     * cannot change after construction.
     */
    private final Provider<ActionExecutor> actionExecutorProvider;
    private final Provider<NotifyRequestFactory> requestFactoryProvider;
    private final Provider<MessageBus> busProvider;
    private final Provider<ContentStorage> cacheProvider;
    private final Provider<ApiManager> apiManagerProvider;
    private final Provider<Context> contextProvider;
    private final Provider<EventManager> eventManagerProvider;

    /**
     * Stores the providers as given; nothing is checked or resolved here.
     */
    public NotifyDownloadManagerFactory(Provider<ActionExecutor> actionExecutorProvider,
                                        Provider<NotifyRequestFactory> requestFactoryProvider,
                                        Provider<MessageBus> busProvider,
                                        Provider<ContentStorage> cacheProvider,
                                        Provider<ApiManager> apiManagerProvider,
                                         Provider<Context> contextProvider,
                                         Provider<EventManager> eventManagerProvider) {
        this.actionExecutorProvider = actionExecutorProvider;
        this.requestFactoryProvider = requestFactoryProvider;
        this.busProvider = busProvider;
        this.cacheProvider = cacheProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.contextProvider = contextProvider;
        this.eventManagerProvider = eventManagerProvider;
    }

    public static NotifyDownloadManagerFactory create(Provider<ActionExecutor> actionExecutorProvider,
                                                      Provider<NotifyRequestFactory> requestFactoryProvider,
                                                      Provider<MessageBus> busProvider,
                                                      Provider<ContentStorage> cacheProvider,
                                                      Provider<ApiManager> apiManagerProvider,
                                                      Provider<Context> contextProvider,
                                                      Provider<EventManager> eventManagerProvider) {
        // Only stores the providers. Nothing is resolved until get().
        return new NotifyDownloadManagerFactory(actionExecutorProvider,
                requestFactoryProvider,
                busProvider,
                cacheProvider,
                apiManagerProvider,
                contextProvider,
                eventManagerProvider);
    }

    /**
     * Each call yields a separate manager. Two calls ask each of the four eager providers twice,
     * and whether those calls return the same objects depends on the providers themselves.
     */
    @Override
    public final NotifyDownloadManagerImpl get() {
        // Arguments follow the constructor order: executor, request factory, bus, content storage,
        // api manager, context, event manager. Executor, storage and event manager are deferred;
        // the rest are resolved right here.
        return new NotifyDownloadManagerImpl(
                getLazyOfActionExecutor(),
                getNotifyRequestFactory(),
                getInstanceOfBus(),
                getLazyOfContentStorage(),
                getInstanceOfApiManager(),
                getInstanceOfContext(),
                getLazyOfEventManager()
        );
    }

    /**
     * DoubleCheck.lazy asks the provider only on the first get() and then returns the same
     * instance. Each call makes a new Lazy, so separately built managers do not share it.
     */
    private Lazy<ActionExecutor> getLazyOfActionExecutor() {
        return DoubleCheck.lazy(actionExecutorProvider);
    }

    private NotifyRequestFactory getNotifyRequestFactory() {
        // This provider is resolved immediately, so any exception it throws escapes from get()
        // before the manager is built; the bus, api manager and context helpers behave the same
        // way.
        return requestFactoryProvider.get();
    }

    private MessageBus getInstanceOfBus() {
        return busProvider.get();
    }

    private Lazy<ContentStorage> getLazyOfContentStorage() {
        // The field named cacheProvider is the source of ContentStorage, received in fourth
        // position by both create() and the constructor.
        return DoubleCheck.lazy(cacheProvider);
    }

    private ApiManager getInstanceOfApiManager() {
        return apiManagerProvider.get();
    }

    private Context getInstanceOfContext() {
        return contextProvider.get();
    }

    private Lazy<EventManager> getLazyOfEventManager() {
        // Unlike the eager helpers, a failure in this provider shows up later, on the manager's
        // first get() of the Lazy, not while the factory builds the manager.
        return DoubleCheck.lazy(eventManagerProvider);
    }
}
