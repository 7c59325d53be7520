package ru.pelraro.lanrabex.storage;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.storage.KeyValueStorage;

@SuppressWarnings("all")
public final class NotifyInstanceDataImplFactory implements Factory<NotifyInstanceDataImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<KeyValueStorage> keyValueStorageProvider;

  private final Provider<NotifyResourceParams> resourceParamsProvider;

  public NotifyInstanceDataImplFactory(Provider<Context> contextProvider,
      Provider<KeyValueStorage> keyValueStorageProvider,
      Provider<NotifyResourceParams> resourceParamsProvider) {
    this.contextProvider = contextProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.resourceParamsProvider = resourceParamsProvider;
  }

  @Override
  public NotifyInstanceDataImpl get() {
    // Context is resolved now, but KeyValueStorage is wrapped in DoubleCheck.lazy. Its provider
    // runs only when that instance first needs it, and at most once per created object. Every call
    // returns a new NotifyInstanceDataImpl.
    // The field-injected resource params are set the same lazy way.
    NotifyInstanceDataImpl instance = new NotifyInstanceDataImpl(contextProvider.get(), DoubleCheck.lazy(keyValueStorageProvider));
    instance.resourceParams = DoubleCheck.lazy(resourceParamsProvider);
    return instance;
  }

  public static NotifyInstanceDataImplFactory create(Provider<Context> contextProvider,
      Provider<KeyValueStorage> keyValueStorageProvider,
      Provider<NotifyResourceParams> resourceParamsProvider) {
    return new NotifyInstanceDataImplFactory(contextProvider, keyValueStorageProvider, resourceParamsProvider);
  }
}
