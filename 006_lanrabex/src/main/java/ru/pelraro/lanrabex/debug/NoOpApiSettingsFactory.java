/*
 * Hands out one shared stateless factory; each get builds a new NoOpApiSettings, so any caching is
 * up to the caller.
 */
package ru.pelraro.lanrabex.debug;

import dagger.internal.Factory;

public final class NoOpApiSettingsFactory implements Factory<NoOpApiSettings> {
  private static final NoOpApiSettingsFactory INSTANCE = new NoOpApiSettingsFactory();

  @Override
  public NoOpApiSettings get() {
    return new NoOpApiSettings();
  }

  public static NoOpApiSettingsFactory create() {
    return INSTANCE;
  }
}
