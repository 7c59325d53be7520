/*
 * Dagger factory that builds a new ImageDownloadManagerImpl on each get() call from five
 * providers. The executor and content storage providers are wrapped with DoubleCheck.lazy, so the
 * manager resolves them only when it first calls get() on them. The request factory, message bus
 * and API manager are fetched immediately when the manager is built.
 */
package ru.pelraro.lanrabex.storage.bitmap;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class ImageDownloadManagerFactory implements Factory<ImageDownloadManagerImpl> {
    /**
     * Each provider is stored as given and queried only inside get(), so the factory itself
     * creates nothing at construction.
     */
    private final Provider<ActionExecutor> executorProvider;
    private final Provider<RequestFactory> requestBuilderProvider;
    private final Provider<MessageBus> busProvider;
    private final Provider<ContentStorage> storageProvider;
    private final Provider<ApiManager> apiManagerProvider;
    
    private ImageDownloadManagerFactory(final Provider<ActionExecutor> executorProvider, final Provider<RequestFactory> requestBuilderProvider, final Provider<MessageBus> busProvider, final Provider<ContentStorage> storageProvider, final Provider<ApiManager> apiManagerProvider) {
        this.executorProvider = executorProvider;
        this.requestBuilderProvider = requestBuilderProvider;
        this.busProvider = busProvider;
        this.storageProvider = storageProvider;
        this.apiManagerProvider = apiManagerProvider;
    }
    
    @Override
    public final ImageDownloadManagerImpl get() {
        // Argument order must match the manager's injected constructor: lazy executor, request
        // factory, bus, lazy storage, API manager.
        return new ImageDownloadManagerImpl(DoubleCheck.lazy(this.executorProvider), this.requestBuilderProvider.get(), this.busProvider.get(), DoubleCheck.lazy(this.storageProvider), this.apiManagerProvider.get());
    }
    
    /**
     * The constructor is private, so this static method is the only way to obtain the factory.
     */
    public static ImageDownloadManagerFactory create(final Provider<ActionExecutor> executorProvider, final Provider<RequestFactory> requestBuilderProvider, final Provider<MessageBus> busProvider, final Provider<ContentStorage> storageProvider, final Provider<ApiManager> apiManagerProvider) {
        return new ImageDownloadManagerFactory(executorProvider, requestBuilderProvider, busProvider, storageProvider, apiManagerProvider);
    }
}
