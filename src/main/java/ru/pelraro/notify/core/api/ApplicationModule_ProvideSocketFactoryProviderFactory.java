/*
 * Adapts ApplicationModule.provideSocketFactoryProvider to Dagger's Factory interface, keeping no
 * instance of its own. Each get returns a provider that asks HttpsURLConnection for its default
 * SSL socket factory only when it is used, after a not-null check.
 */
package ru.pelraro.notify.core.api;

import ru.pelraro.notify.core.utils.SocketFactoryProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSocketFactoryProviderFactory implements Factory<SocketFactoryProvider> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSocketFactoryProviderFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public SocketFactoryProvider get() {
    return provideSocketFactoryProvider(module);
  }

  public static ApplicationModule_ProvideSocketFactoryProviderFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideSocketFactoryProviderFactory(module);
  }

  public static SocketFactoryProvider provideSocketFactoryProvider(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideSocketFactoryProvider());
  }
}
