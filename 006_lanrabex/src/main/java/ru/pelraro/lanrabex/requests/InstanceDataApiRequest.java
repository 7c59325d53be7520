package ru.pelraro.lanrabex.requests;

import android.support.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

/**
 * Запрос на синхронизацию данных с сервером
 */
public final class InstanceDataApiRequest extends InstanceApiRequest {

    /**
     * Конструктор класса запроса
     *
     * @param networkManager          {@link NetworkManager} для выполнения запросов
     * @param resourceParams          {@link NotifyResourceParams} с данными для адресации запросов
     * @param instanceData            {@link InstanceData} с сохраненной информацией
     * @param locationProvider        {@link LocationProvider} источник данных о локации пользователе
     * @param simCardReader           {@link SimCardReader} для получения списка операторов, в сетях которых находится пользователь
     * @param gcmRegistrar            {@link GcmRegistrar} для работы с токенами GCM
     * @param apiSettings             {@link NotifyApiSettings} с дополнительными параметрами общения с Notify API
     * @param applicationStartConfig  {@link ApplicationModule.ApplicationStartConfig} с информацией о конфиге приложения
     */
    public InstanceDataApiRequest(
            @NonNull final NetworkManager networkManager,
            @NonNull final NotifyResourceParams resourceParams,
            @NonNull final InstanceData instanceData,
            @NonNull final Lazy<LocationProvider> locationProvider,
            @NonNull final Lazy<SimCardReader> simCardReader,
            @NonNull final GcmRegistrar gcmRegistrar,
            @NonNull final NotifyApiSettings apiSettings,
            @NonNull final ApplicationModule.ApplicationStartConfig applicationStartConfig) {
        // Adds no behaviour of its own; all request logic comes from InstanceApiRequest. The
        // location provider and SIM card reader are handed over still wrapped in dagger Lazy, so
        // building this request does not create them itself.
        super(networkManager, resourceParams, instanceData, locationProvider, simCardReader, gcmRegistrar, apiSettings, applicationStartConfig);
    }
}
