/*
 * Builds NetworkManagerImpl for Dagger from four providers. The constructor only stores the
 * providers. Each get() call then asks every provider for its current value and passes the four
 * values to newInstance, so each call constructs a new NetworkManagerImpl. create() builds the
 * factory from the providers, while newInstance() takes ready values and calls the constructor
 * directly.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.utils.SocketFactoryProvider;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NetworkManagerImpl_Factory implements Factory<NetworkManagerImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<MessageBus> busProvider;

  private final Provider<ApplicationModule.NetworkPolicyConfig> policyConfigProvider;

  private final Provider<SocketFactoryProvider> socketFactoryProvider;

  public NetworkManagerImpl_Factory(Provider<Context> contextProvider,
      Provider<MessageBus> busProvider,
      Provider<ApplicationModule.NetworkPolicyConfig> policyConfigProvider,
      Provider<SocketFactoryProvider> socketFactoryProvider) {
    this.contextProvider = contextProvider;
    this.busProvider = busProvider;
    this.policyConfigProvider = policyConfigProvider;
    this.socketFactoryProvider = socketFactoryProvider;
  }

  @Override
  public NetworkManagerImpl get() {
    // Providers are resolved in constructor-argument order: context, bus, policy config, then
    // socket factory.
    return newInstance(contextProvider.get(), busProvider.get(), policyConfigProvider.get(),
        socketFactoryProvider.get());
  }

  public static NetworkManagerImpl_Factory create(Provider<Context> contextProvider,
      Provider<MessageBus> busProvider,
      Provider<ApplicationModule.NetworkPolicyConfig> policyConfigProvider,
      Provider<SocketFactoryProvider> socketFactoryProvider) {
    return new NetworkManagerImpl_Factory(contextProvider, busProvider, policyConfigProvider,
        socketFactoryProvider);
  }

  /**
   * Shared by get() and by any caller that already holds the four values, bypassing the providers.
   */
  public static NetworkManagerImpl newInstance(Context context, MessageBus bus,
      ApplicationModule.NetworkPolicyConfig policyConfig,
      SocketFactoryProvider socketFactoryProvider) {
    return new NetworkManagerImpl(context, bus, policyConfig, socketFactoryProvider);
  }
}
