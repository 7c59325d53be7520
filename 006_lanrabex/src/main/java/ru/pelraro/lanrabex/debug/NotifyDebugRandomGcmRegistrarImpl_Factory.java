/*
 * Constructs NotifyDebugRandomGcmRegistrarImpl, resolving the Context provider on each get() even
 * though the registrar discards it. create() wraps a provider, and
 * newNotifyDebugRandomGcmRegistrarImpl takes a Context directly.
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
    // The provider is still called here, so a Context must be available to build the registrar.
    return new NotifyDebugRandomGcmRegistrarImpl(contextProvider.get());
  }

  public static NotifyDebugRandomGcmRegistrarImpl_Factory create(Provider<Context> contextProvider) {
    return new NotifyDebugRandomGcmRegistrarImpl_Factory(contextProvider);
  }

  public static NotifyDebugRandomGcmRegistrarImpl newNotifyDebugRandomGcmRegistrarImpl(Context context) {
    return new NotifyDebugRandomGcmRegistrarImpl(context);
  }
}
