/*
 * Dagger factory for NotifyDebugApiSettingsImpl, which needs no dependencies, so create() hands
 * out one shared factory while get() and both static builders make a new settings object each
 * call.
 */
package ru.pelraro.lanrabex.debug;

import dagger.internal.Factory;

public final class NotifyDebugApiSettingsImpl_Factory implements Factory<NotifyDebugApiSettingsImpl> {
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
