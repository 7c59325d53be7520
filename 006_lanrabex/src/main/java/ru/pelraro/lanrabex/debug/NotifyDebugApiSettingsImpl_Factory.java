/*
 * Creates NotifyDebugApiSettingsImpl, which has no dependencies. One shared factory serves all
 * callers, while every get() still constructs a new settings object.
 */
package ru.pelraro.lanrabex.debug;

import dagger.internal.Factory;

public final class NotifyDebugApiSettingsImpl_Factory implements Factory<NotifyDebugApiSettingsImpl> {
  /**
   * The factory holds no state, so create() can return this one instance every time.
   */
  private static final NotifyDebugApiSettingsImpl_Factory INSTANCE = new NotifyDebugApiSettingsImpl_Factory();

  @Override
  public NotifyDebugApiSettingsImpl get() {
    return provideInstance();
  }

  public static NotifyDebugApiSettingsImpl provideInstance() {
    return new NotifyDebugApiSettingsImpl();
  }

  public static NotifyDebugApiSettingsImpl_Factory create() {
    return INSTANCE;
  }

  public static NotifyDebugApiSettingsImpl newNotifyDebugApiSettingsImpl() {
    return new NotifyDebugApiSettingsImpl();
  }
}
