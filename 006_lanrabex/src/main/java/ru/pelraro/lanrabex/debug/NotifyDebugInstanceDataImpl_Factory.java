/*
 * Produces NotifyDebugInstanceDataImpl from a Context provider. Each get() resolves the context
 * and constructs a new instance. The static helpers accept either a provider or a ready Context.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyDebugInstanceDataImpl_Factory implements Factory<NotifyDebugInstanceDataImpl> {
  private final Provider<Context> contextProvider;

  public NotifyDebugInstanceDataImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotifyDebugInstanceDataImpl get() {
    return provideInstance(contextProvider);
  }

  /**
   * The context is read at construction time, so the provider must be able to supply one whenever
   * an instance is requested.
   */
  public static NotifyDebugInstanceDataImpl provideInstance(Provider<Context> contextProvider) {
    return new NotifyDebugInstanceDataImpl(contextProvider.get());
  }

  public static NotifyDebugInstanceDataImpl_Factory create(Provider<Context> contextProvider) {
    return new NotifyDebugInstanceDataImpl_Factory(contextProvider);
  }

  public static NotifyDebugInstanceDataImpl newNotifyDebugInstanceDataImpl(Context context) {
    return new NotifyDebugInstanceDataImpl(context);
  }
}
