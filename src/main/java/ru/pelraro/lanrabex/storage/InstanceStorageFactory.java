/*
 * Dagger factory that builds a new InstanceStorage on every get(). It takes the InstanceData from
 * its provider at that moment.
 */
package ru.pelraro.lanrabex.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.storage.InstanceData;

@SuppressWarnings("all")
public final class InstanceStorageFactory implements Factory<InstanceStorage> {
  private final Provider<InstanceData> instanceDataProvider;

  public InstanceStorageFactory(Provider<InstanceData> instanceDataProvider) {
    this.instanceDataProvider = instanceDataProvider;
  }

  @Override
  public InstanceStorage get() {
    // Nothing is cached here, so each call creates a separate InstanceStorage. Whether they share
    // one InstanceData depends on the provider.
    return new InstanceStorage(instanceDataProvider.get());
  }

  public static InstanceStorageFactory create(Provider<InstanceData> instanceDataProvider) {
    return new InstanceStorageFactory(instanceDataProvider);
  }
}
