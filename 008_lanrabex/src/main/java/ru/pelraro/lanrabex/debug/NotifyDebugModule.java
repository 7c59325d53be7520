/*
 * Dagger module that binds core interfaces to implementations, most of them the debug classes in
 * this package. Each @Binds method maps the return type to the class of its parameter, so
 * InstanceData, SettingsPlugin, GcmRegistrar and NotifyDebugApi resolve to debug types, while
 * NetworkManager goes to NetworkManagerImpl and ResourceParamsBase to ResourceParams.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Binds;
import dagger.Module;

import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;

@Module
abstract class NotifyDebugModule {
    /**
     * This binding feeds the instanceData field of NotifyDebugApiImpl; the instance generator
     * still builds its own copies.
     */
    @Binds
    abstract InstanceData provideInstanceData(NotifyDebugInstanceDataImpl api);

    @Binds
    abstract NetworkManager provideNetworkManager(NetworkManagerImpl api);

    @Binds
    abstract NotifyDebugApi provideNotificationApi(final NotifyDebugApiImpl api);

    @Binds
    abstract ResourceParamsBase provideResourceParams(ResourceParams resourceParams);

    @Binds
    abstract SettingsPlugin provideNotifySettings(final NotifyDebugApiSettingsImpl settings);

    @Binds
    abstract GcmRegistrar provideGcmRegistrar(final NotifyDebugRandomGcmRegistrarImpl gcm);

}
