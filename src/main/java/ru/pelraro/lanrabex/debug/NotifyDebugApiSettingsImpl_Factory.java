/*
 * Dagger factory for the stateless settings class. create hands out one shared factory, while get
 * and newInstance build a new settings object each call.
 */
package ru.pelraro.lanrabex.debug;

import dagger.internal.Factory;

public final class NotifyDebugApiSettingsImpl_Factory implements Factory<NotifyDebugApiSettingsImpl> {
  @Override
  public NotifyDebugApiSettingsImpl get() {
    return newInstance();
  }

  public static NotifyDebugApiSettingsImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NotifyDebugApiSettingsImpl newInstance() {
    return new NotifyDebugApiSettingsImpl();
  }

  /**
   * The holder class is initialized on first access, which creates the single factory only then.
   */
  static final class InstanceHolder {
    private static final NotifyDebugApiSettingsImpl_Factory INSTANCE = new NotifyDebugApiSettingsImpl_Factory();

    private InstanceHolder() {
    }
  }
}
