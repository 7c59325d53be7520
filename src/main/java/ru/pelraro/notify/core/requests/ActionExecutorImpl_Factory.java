/*
 * Builds ActionExecutorImpl for Dagger from six providers. get() resolves the api manager, network
 * manager, bus and lock manager immediately. The storage and action-factory providers are wrapped
 * in DoubleCheck.lazy instead, so those two are built only when the executor first asks for them
 * and are then cached in that Lazy. create() builds the factory from providers, and newInstance()
 * builds the executor from ready values.
 */
package ru.pelraro.notify.core.requests;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class ActionExecutorImpl_Factory implements Factory<ActionExecutorImpl> {
  private final Provider<ApiManager> apiManagerProvider;

  private final Provider<NetworkManager> networkProvider;

  /**
   * Kept as a Provider and wrapped lazily in get(), so building the factory or the executor does
   * not build the storage.
   */
  private final Provider<KeyValueStorage> storageProvider;

  private final Provider<MessageBus> busProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<ActionFactory> actionFactoryProvider;

  public ActionExecutorImpl_Factory(Provider<ApiManager> apiManagerProvider,
      Provider<NetworkManager> networkProvider, Provider<KeyValueStorage> storageProvider,
      Provider<MessageBus> busProvider, Provider<LockManager> lockManagerProvider,
      Provider<ActionFactory> actionFactoryProvider) {
    this.apiManagerProvider = apiManagerProvider;
    this.networkProvider = networkProvider;
    this.storageProvider = storageProvider;
    this.busProvider = busProvider;
    this.lockManagerProvider = lockManagerProvider;
    this.actionFactoryProvider = actionFactoryProvider;
  }

  @Override
  public ActionExecutorImpl get() {
    // A new DoubleCheck.lazy is made on each get(), so each executor gets its own cache. Two
    // executors share a storage or action factory only if the providers themselves return the same
    // instance.
    return newInstance(apiManagerProvider.get(), networkProvider.get(),
        DoubleCheck.lazy(storageProvider), busProvider.get(), lockManagerProvider.get(),
        DoubleCheck.lazy(actionFactoryProvider));
  }

  public static ActionExecutorImpl_Factory create(Provider<ApiManager> apiManagerProvider,
      Provider<NetworkManager> networkProvider, Provider<KeyValueStorage> storageProvider,
      Provider<MessageBus> busProvider, Provider<LockManager> lockManagerProvider,
      Provider<ActionFactory> actionFactoryProvider) {
    return new ActionExecutorImpl_Factory(apiManagerProvider, networkProvider, storageProvider,
        busProvider, lockManagerProvider, actionFactoryProvider);
  }

  public static ActionExecutorImpl newInstance(ApiManager apiManager, NetworkManager network,
      dagger.Lazy<KeyValueStorage> storage, MessageBus bus, LockManager lockManager,
      dagger.Lazy<ActionFactory> actionFactory) {
    return new ActionExecutorImpl(apiManager, network, storage, bus, lockManager, actionFactory);
  }
}
