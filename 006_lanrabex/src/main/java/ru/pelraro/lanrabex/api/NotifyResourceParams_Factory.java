/*
 * Supplies NotifyResourceParams objects for injection. get() reads a Context from the held
 * provider on every call and builds a new object, so nothing is cached here. create wraps a
 * provider, and newNotifyResourceParams builds directly from a Context already in hand.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyResourceParams_Factory implements Factory<NotifyResourceParams> {
  private final Provider<Context> contextProvider;

  public NotifyResourceParams_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotifyResourceParams get() {
    return provideInstance(contextProvider);
  }

  public static NotifyResourceParams provideInstance(Provider<Context> contextProvider) {
    return new NotifyResourceParams(contextProvider.get());
  }

  public static NotifyResourceParams_Factory create(Provider<Context> contextProvider) {
    return new NotifyResourceParams_Factory(contextProvider);
  }

  public static NotifyResourceParams newNotifyResourceParams(Context context) {
    return new NotifyResourceParams(context);
  }
}
