/*
 * Dagger factory for the random-token registrar. It resolves the Context from its provider on each
 * get and builds a new registrar every time.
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
    // The Context is fetched per call, so each registrar gets whatever the provider returns then.
    return newInstance(contextProvider.get());
  }

  public static NotifyDebugRandomGcmRegistrarImpl_Factory create(
      Provider<Context> contextProvider) {
    return new NotifyDebugRandomGcmRegistrarImpl_Factory(contextProvider);
  }

  /**
   * Builds the registrar directly from a ready Context, without a provider.
   */
  public static NotifyDebugRandomGcmRegistrarImpl newInstance(Context context) {
    return new NotifyDebugRandomGcmRegistrarImpl(context);
  }
}
