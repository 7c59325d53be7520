/*
 * Holds dependencies as public fields filled by injection; plain fields are supplied when
 * injection runs, while the Lazy-wrapped ones are built only on their first get() call and the
 * same instance is returned afterwards.
 */
package ru.pelraro.notify.core.api;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

/**
 * A class-container for internal dependencies to inject them to {@link ApiComponent}.
 */
public abstract class NotifyApi {
    @Inject
    public ApplicationModule.ApplicationStartConfig appConfig;
    @Inject
    public NotifyApiSettings settings;
    /**
     * Wrapped in Lazy so instance data is created only when first read, not when the fields are
     * injected.
     */
    @Inject
    public Lazy<InstanceData> config;
    @Inject
    public Lazy<LocationProvider> locationProvider;
    @Inject
    public Lazy<SimCardReader> simCardReader;
    @Inject
    public NetworkManager networkManager;
    @Inject
    public NotifyResourceParams notifyResourceParams;
}
