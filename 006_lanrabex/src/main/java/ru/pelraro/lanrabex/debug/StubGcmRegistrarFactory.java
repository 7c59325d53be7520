/*
 * Produces a new StubGcmRegistrar on every get; caching is left to the caller's DoubleCheck
 * wrapper.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StubGcmRegistrarFactory implements Factory<StubGcmRegistrar> {
  private final Provider<Context> contextProvider;

  private StubGcmRegistrarFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StubGcmRegistrar get() {
    // The context is fetched from its provider but not passed on, since the registrar's
    // constructor takes no arguments.
    contextProvider.get(); return new StubGcmRegistrar();
  }

  public static StubGcmRegistrarFactory create(Provider<Context> contextProvider) {
    return new StubGcmRegistrarFactory(contextProvider);
  }
}
