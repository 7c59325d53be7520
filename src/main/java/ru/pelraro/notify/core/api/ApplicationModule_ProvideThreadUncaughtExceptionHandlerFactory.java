/*
 * Adapts ApplicationModule.provideThreadUncaughtExceptionHandler to Dagger's Factory interface.
 * Each get returns a new handler, but all of them read the module's current listener and context
 * at crash time, so they behave alike. The static method adds a not-null check.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory implements Factory<Thread.UncaughtExceptionHandler> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Thread.UncaughtExceptionHandler get() {
    return provideThreadUncaughtExceptionHandler(module);
  }

  public static ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory(module);
  }

  public static Thread.UncaughtExceptionHandler provideThreadUncaughtExceptionHandler(ApplicationModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideThreadUncaughtExceptionHandler());
  }
}
