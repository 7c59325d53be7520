/*
 * Dagger factory that builds a NotifyDebugInstanceDataImpl from a Context, pulling the Context
 * from its provider on each get call, so every get yields a new object.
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
    return newInstance(contextProvider.get());
  }

  public static NotifyDebugInstanceDataImpl_Factory create(Provider<Context> contextProvider) {
    return new NotifyDebugInstanceDataImpl_Factory(contextProvider);
  }

  /**
   * Builds the object directly when the caller already holds a Context.
   */
  public static NotifyDebugInstanceDataImpl newInstance(Context context) {
    return new NotifyDebugInstanceDataImpl(context);
  }
}
