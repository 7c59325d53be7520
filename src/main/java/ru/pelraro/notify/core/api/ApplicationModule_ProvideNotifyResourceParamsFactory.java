/*
 * Adapts ApplicationModule.provideNotifyResourceParams to Dagger's Factory interface without
 * caching, so every get builds a new NotifyResourceParams from the module's current context. The
 * static method checks only that the module returned non-null, not that a context was set.
 */
package ru.pelraro.notify.core.api;

import ru.pelraro.lanrabex.api.NotifyResourceParams;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideNotifyResourceParamsFactory implements Factory<NotifyResourceParams> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideNotifyResourceParamsFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public NotifyResourceParams get() {
    return provideNotifyResourceParams(module);
  }

  public static ApplicationModule_ProvideNotifyResourceParamsFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideNotifyResourceParamsFactory(module);
  }

  public static NotifyResourceParams provideNotifyResourceParams(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideNotifyResourceParams());
  }
}
