/*
 * Adapts ApplicationModule.providePlatformManager to Dagger's Factory interface. The module caches
 * the manager itself, so repeated get calls return one object, even through separate factories on
 * the same module. The not-null check fails if creation returned null.
 */
package ru.pelraro.notify.core.api;

import ru.pelraro.lanrabex.api.PlatformManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidePlatformManagerFactory implements Factory<PlatformManager> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidePlatformManagerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public PlatformManager get() {
    return providePlatformManager(module);
  }

  public static ApplicationModule_ProvidePlatformManagerFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvidePlatformManagerFactory(module);
  }

  public static PlatformManager providePlatformManager(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providePlatformManager());
  }
}
