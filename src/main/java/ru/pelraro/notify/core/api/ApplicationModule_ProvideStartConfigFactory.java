/*
 * Adapts ApplicationModule.provideStartConfig to Dagger's Factory interface. Every get returns the
 * module's one ApplicationStartConfig after a not-null check, so debug and crash flags set later
 * are still seen by anyone holding an earlier result.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideStartConfigFactory implements Factory<ApplicationModule.ApplicationStartConfig> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideStartConfigFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public ApplicationModule.ApplicationStartConfig get() {
    return provideStartConfig(module);
  }

  public static ApplicationModule_ProvideStartConfigFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideStartConfigFactory(module);
  }

  public static ApplicationModule.ApplicationStartConfig provideStartConfig(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideStartConfig());
  }
}
