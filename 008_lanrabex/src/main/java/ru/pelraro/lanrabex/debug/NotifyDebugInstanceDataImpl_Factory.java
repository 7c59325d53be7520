/*
 * Dagger factory for NotifyDebugInstanceDataImpl. get() and provideInstance resolve the Context
 * provider on each call and build a new instance with its own random id, create() only wraps the
 * provider, and newNotifyDebugInstanceDataImpl takes a resolved Context directly.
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

  public static NotifyDebugInstanceDataImpl provideInstance(Provider<Context> contextProvider) {
    // Each call yields a new object, so two injections of InstanceData through this factory carry
    // different ids.
    return new NotifyDebugInstanceDataImpl(contextProvider.get());
  }

  public static NotifyDebugInstanceDataImpl_Factory create(Provider<Context> contextProvider) {
    return new NotifyDebugInstanceDataImpl_Factory(contextProvider);
  }

  public static NotifyDebugInstanceDataImpl newNotifyDebugInstanceDataImpl(Context context) {
    return new NotifyDebugInstanceDataImpl(context);
  }
}
