/*
 * Dagger factory for NotifyChannelSettings: the factory itself is one shared instance, created
 * when InstanceHolder is first loaded, while each get returns a new settings object.
 */
package ru.pelraro.lanrabex.utils;

import dagger.internal.Factory;

public final class NotifyChannelSettingsFactory implements Factory<NotifyChannelSettings> {

    public static NotifyChannelSettingsFactory create() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public NotifyChannelSettings get() {
        return new NotifyChannelSettings();
    }

    static final class InstanceHolder {
        private static final NotifyChannelSettingsFactory INSTANCE =
                new NotifyChannelSettingsFactory();
    }
}
