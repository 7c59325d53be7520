/*
 * Dagger factory that returns a new NotifyChannelSettings on every get.
 */
package utils;

import dagger.internal.Factory;

import ru.pelraro.lanrabex.utils.NotifyChannelSettings;

public final class NotifyChannelSettingsFactory implements Factory<NotifyChannelSettings> {
  @Override
  public NotifyChannelSettings get() {
    return new NotifyChannelSettings();
  }

  /**
   * Holds one shared factory instance, created when the holder class is first loaded.
   */
  public static final class SingletonHolder {
    public static final NotifyChannelSettingsFactory INSTANCE = new NotifyChannelSettingsFactory();
  }
}
