/*
 * Dagger factory for NotifyDebugRandomGcmRegistrarImpl. get() and provideInstance resolve the
 * Context provider on each call and build a new registrar, create() only wraps the provider, and
 * newNotifyDebugRandomGcmRegistrarImpl takes a resolved Context directly.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyDebugRandomGcmRegistrarImpl_Factory implements Factory<NotifyDebugRandomGcmRegistrarImpl> {
  private final Provider<Context> contextProvider;

  public NotifyDebugRandomGcmRegistrarImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotifyDebugRandomGcmRegistrarImpl get() {
    return provideInstance(contextProvider);
  }

  public static NotifyDebugRandomGcmRegistrarImpl provideInstance(Provider<Context> contextProvider) {
    // The Context is fetched only to satisfy the constructor, which does not keep it.
    return new NotifyDebugRandomGcmRegistrarImpl(contextProvider.get());
  }

  public static NotifyDebugRandomGcmRegistrarImpl_Factory create(Provider<Context> contextProvider) {
    return new NotifyDebugRandomGcmRegistrarImpl_Factory(contextProvider);
  }

  public static NotifyDebugRandomGcmRegistrarImpl newNotifyDebugRandomGcmRegistrarImpl(
      Context context) {
    return new NotifyDebugRandomGcmRegistrarImpl(context);
  }
}
