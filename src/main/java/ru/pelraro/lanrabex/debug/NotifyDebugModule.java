/*
 * Maps interfaces to the implementations the debug graph injects. NotifyDebugApiImpl therefore
 * receives these debug settings and the random-token registrar.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Binds;
import dagger.Module;

import app.common.AppInstanceData;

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
    abstract NotifyDebugApi provideNotificationApi(NotifyDebugApiImpl notificationApi);

    @Binds
    abstract NetworkManager provideNetworkManager(NetworkManagerImpl networkManager);

    @Binds
    abstract ResourceParamsBase provideResourceParams(NotifyResourceParams resourceParams);

    /**
     * Every GcmRegistrar in this graph hands out random tokens rather than real registrations.
     */
    @Binds
    abstract GcmRegistrar provideGcmRegistrar(NotifyDebugRandomGcmRegistrarImpl gcmRegistrar);

    @Binds
    abstract NotifyApiSettings provideNotifySettings(NotifyDebugApiSettingsImpl settings);

    /**
     * InstanceData resolves to AppInstanceData here, not to NotifyDebugInstanceDataImpl.
     */
    @Binds
    abstract InstanceData provideInstanceData(AppInstanceData instanceData);
}
