/*
 * Maps the interfaces the debug notification graph needs onto concrete types. GCM registration,
 * API settings and instance data get the debug implementations, NetworkManager gets
 * NetworkManagerImpl, and ResourceParamsBase gets NotifyResourceParams. Each binding carries
 * NotificationScope, so within one component every consumer of an interface shares a single
 * instance.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Binds;
import dagger.Module;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;

@Module
abstract class NotifyDebugModule {
    @Binds
    @NotificationScope
    abstract NetworkManager provideNetworkManager(NetworkManagerImpl networkManager);

    @Binds
    @NotificationScope
    abstract NotifyDebugApi provideNotificationApi(NotifyDebugApiImpl debugApi);

    /**
     * NotifyResourceParams must itself be injectable, through its own binding or an injectable
     * constructor, for this alias to resolve.
     */
    @Binds
    @NotificationScope
    abstract ResourceParamsBase provideResourceParams(NotifyResourceParams resourceParams);

    @Binds
    @NotificationScope
    abstract GcmRegistrar provideGcmRegistrar(NotifyDebugRandomGcmRegistrarImpl gcmRegistrar);

    @Binds
    @NotificationScope
    abstract NotifyApiSettings provideNotifySettings(NotifyDebugApiSettingsImpl apiSettings);

    @Binds
    @NotificationScope
    abstract InstanceData provideInstanceData(NotifyDebugInstanceDataImpl instanceData);
}
