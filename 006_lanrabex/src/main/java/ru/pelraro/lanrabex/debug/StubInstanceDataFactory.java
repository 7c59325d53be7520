/*
 * Builds a new StubInstanceData, with its own random id, from the current context on every get;
 * the component's DoubleCheck wrapper keeps one of them.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StubInstanceDataFactory implements Factory<StubInstanceData> {
  private final Provider<Context> contextProvider;

  private StubInstanceDataFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StubInstanceData get() {
    return new StubInstanceData(contextProvider.get());
  }

  /**
   * Static entry used by DaggerDebugComponent; each call makes a new factory over the given
   * context provider.
   */
  public static StubInstanceDataFactory create(Provider<Context> contextProvider) {
    return new StubInstanceDataFactory(contextProvider);
  }
}
