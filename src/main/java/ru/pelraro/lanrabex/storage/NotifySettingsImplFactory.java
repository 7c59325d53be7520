/*
 * Dagger factory for NotifySettingsImpl that keeps providers for ApiManager and Context and
 * resolves both only when get() runs. create() is a static shortcut for the constructor.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.api.ApiManager;

@SuppressWarnings("all")
public final class NotifySettingsImplFactory implements Factory<NotifySettingsImpl> {
  private final Provider<ApiManager> apiManagerProvider;

  private final Provider<Context> contextProvider;

  public NotifySettingsImplFactory(Provider<ApiManager> apiManagerProvider,
      Provider<Context> contextProvider) {
    this.apiManagerProvider = apiManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotifySettingsImpl get() {
    // Builds a new NotifySettingsImpl on every call and reads each provider again, so nothing is
    // cached between calls.
    return new NotifySettingsImpl(apiManagerProvider.get(), contextProvider.get());
  }

  public static NotifySettingsImplFactory create(Provider<ApiManager> apiManagerProvider,
      Provider<Context> contextProvider) {
    return new NotifySettingsImplFactory(apiManagerProvider, contextProvider);
  }
}
