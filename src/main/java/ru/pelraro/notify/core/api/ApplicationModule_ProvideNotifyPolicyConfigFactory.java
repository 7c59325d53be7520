/*
 * Adapts ApplicationModule.provideNotifyPolicyConfig to Dagger's Factory interface. Each get, like
 * each call of the static method, returns the module's single live NetworkPolicyConfig after a
 * not-null check. The policy values themselves are read later, when its getters run.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideNotifyPolicyConfigFactory implements Factory<ApplicationModule.NetworkPolicyConfig> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideNotifyPolicyConfigFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public ApplicationModule.NetworkPolicyConfig get() {
    return provideNotifyPolicyConfig(module);
  }

  public static ApplicationModule_ProvideNotifyPolicyConfigFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideNotifyPolicyConfigFactory(module);
  }

  public static ApplicationModule.NetworkPolicyConfig provideNotifyPolicyConfig(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideNotifyPolicyConfig());
  }
}
