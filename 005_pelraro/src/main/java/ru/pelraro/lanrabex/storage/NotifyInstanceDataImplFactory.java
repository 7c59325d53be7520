package ru.pelraro.lanrabex.storage;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.storage.KeyValueStorage;

@SuppressWarnings("all")
public final class NotifyInstanceDataImplFactory implements Factory<NotifyInstanceDataImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<KeyValueStorage> keyValueStorageProvider;

  private NotifyInstanceDataImplFactory(Provider<Context> contextProvider,
      Provider<KeyValueStorage> keyValueStorageProvider) {
    this.contextProvider = contextProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
  }

  @Override
  public NotifyInstanceDataImpl get() {
    // Context is resolved now, but KeyValueStorage is wrapped in DoubleCheck.lazy. Its provider
    // runs only when that instance first needs it, and at most once per created object. Every call
    // returns a new NotifyInstanceDataImpl.
    return new NotifyInstanceDataImpl(contextProvider.get(), DoubleCheck.lazy(keyValueStorageProvider));
  }

  public static NotifyInstanceDataImplFactory create(Provider<Context> contextProvider,
      Provider<KeyValueStorage> keyValueStorageProvider) {
    return new NotifyInstanceDataImplFactory(contextProvider, keyValueStorageProvider);
  }
}
