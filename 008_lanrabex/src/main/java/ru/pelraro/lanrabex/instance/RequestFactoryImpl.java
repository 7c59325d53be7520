/*
 * Creates request objects in two ways. The RequestFactory methods build fresh requests from
 * per-call arguments. createRequest rebuilds a request from a stored ActionDescriptor, and
 * createDescriptor goes the other way, tagging a request with its type and serialized data. Most
 * dependencies are held as dagger Lazy values and resolved with get() only when a request is
 * built, so building the factory itself creates none of them. For each request class, the type tag
 * that createDescriptor writes must match the case createRequest handles.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.ActionFactory;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.FileLog;

public final class RequestFactoryImpl implements RequestFactory, ActionFactory {
    /**
     * ResourceParams and ApplicationStartConfig are held directly; the other dependencies are
     * deferred.
     */
    private final ResourceParams serviceSettings;
    private final Lazy<InstanceData> instanceData;
    private final Lazy<LocationProvider> locationProvider;
    private final Lazy<GcmRegistrar> gcmRegistrar;
    private final Lazy<SettingsPlugin> apiCredentials;
    private final Lazy<EventManager> eventManager;
    private final Lazy<ContentStorage> notifyStorage;
    private final Lazy<SimCardReader> simCardReader;
    private final Lazy<NetworkManager> networkManager;
    private final ApplicationStartConfig startConfig;

    @Inject
    RequestFactoryImpl(@NonNull ResourceParams serviceSettings,
            @NonNull Lazy<InstanceData> instanceData,
            @NonNull Lazy<LocationProvider> locationProvider,
            @NonNull Lazy<GcmRegistrar> gcmRegistrar,
            @NonNull Lazy<SettingsPlugin> apiCredentials,
            @NonNull Lazy<EventManager> eventManager,
            @NonNull Lazy<ContentStorage> notifyStorage,
            @NonNull Lazy<SimCardReader> simCardReader,
            @NonNull Lazy<NetworkManager> networkManager,
            @NonNull ApplicationStartConfig startConfig) {
        this.serviceSettings = serviceSettings;
        this.instanceData = instanceData;
        this.locationProvider = locationProvider;
        this.gcmRegistrar = gcmRegistrar;
        this.apiCredentials = apiCredentials;
        this.eventManager = eventManager;
        this.notifyStorage = notifyStorage;
        this.simCardReader = simCardReader;
        this.networkManager = networkManager;
        this.startConfig = startConfig;
    }

    @Override
    public InstanceRequest createInstanceRequest() {
        // The location provider and SIM reader are handed over still wrapped in Lazy, so the
        // request decides when to resolve them.
        return new InstanceRequest(networkManager.get(), serviceSettings, instanceData.get(),
                locationProvider, simCardReader, gcmRegistrar.get(), apiCredentials.get(),
                startConfig);
    }

    @Override
    public EventsUploadRequest createEventsRequest() {
        return new EventsUploadRequest(instanceData.get(), networkManager.get(), serviceSettings,
                startConfig, apiCredentials.get(), eventManager.get());
    }

    @Override
    public InAppUpdateRequest createInAppUpdateRequest(@Nullable List<InAppUpdateRequest.InAppTimestamp> currentInApps) {
        return new InAppUpdateRequest(instanceData.get(), networkManager.get(), startConfig,
                apiCredentials.get(), currentInApps);
    }

    @Override
    public ContentRequest createContentRequest(@NonNull String contentId,
            @NonNull String contentTag) {
        // Content and callback requests take only the Android context from the instance data.
        return new ContentRequest(instanceData.get().getContext(), networkManager.get(),
                startConfig, notifyStorage, contentId, contentTag);
    }

    @Override
    public CallbackApiRequest createCallbackRequest(@NonNull String callbackId) {
        return new CallbackApiRequest(instanceData.get().getContext(), networkManager.get(),
                startConfig, callbackId);
    }

    @Override
    public PushStatusRequest createPushStatusRequest(@NonNull String pushMeta,
            @NonNull String status, long timestamp) {
        return new PushStatusRequest(instanceData.get(), networkManager.get(), startConfig, pushMeta,
                status, timestamp);
    }

    @Nullable
    public RequestBase createRequest(@NonNull ActionDescriptor descriptor) {
        // A switch on a null enum throws NullPointerException, so a null type is rejected first
        // with a clearer message.
        if (descriptor.type == null) {
            throw new IllegalArgumentException("Null type is not supported");
        }

        switch (descriptor.type) {
            case INSTANCE:
                // Unlike createInstanceRequest, this restored InstanceRequest gets no
                // GcmRegistrar, and it takes its payload from the descriptor.
                return new InstanceRequest(networkManager.get(), serviceSettings,
                        instanceData.get(), locationProvider, simCardReader,
                        apiCredentials.get(), startConfig, descriptor.getData());
            case NOTIFY_INAPP_UPDATE:
                return new InAppUpdateRequest(instanceData.get(), networkManager.get(), startConfig,
                        descriptor.getData());
            case EVENTS:
                // For EVENTS the descriptor's data is not read; a fresh request is built from the
                // current event manager.
                return createEventsRequest();
            case CONTENT:
                return new ContentRequest(instanceData.get().getContext(), networkManager.get(),
                        startConfig, notifyStorage, descriptor.getData());
            case CALLBACK:
                return new CallbackApiRequest(instanceData.get().getContext(), networkManager.get(),
                        startConfig, descriptor.getData());
            case NOTIFY_PUSH_STATUS:
                return new PushStatusRequest(instanceData.get(), networkManager.get(), startConfig,
                        descriptor.getData());
        }

        // A type with no case falls through to here, so this method returns a request or throws;
        // it never returns null.
        throw new IllegalArgumentException(descriptor.type + " type is not supported");
    }

    @Nullable
    public ActionDescriptor createDescriptor(@NonNull RequestBase request) {
        // The first matching instanceof check decides the type tag, and the request's own
        // serialized data goes into the descriptor.
        if (request instanceof InstanceRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.INSTANCE, request.getSerializedData());
        } else if (request instanceof EventsUploadRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.EVENTS, request.getSerializedData());
        } else if (request instanceof ContentRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CONTENT, request.getSerializedData());
        } else if (request instanceof CallbackApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CALLBACK, request.getSerializedData());
        } else if (request instanceof PushStatusRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_PUSH_STATUS, request.getSerializedData());
        } else if (request instanceof InAppUpdateRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_INAPP_UPDATE, request.getSerializedData());
        }
        // An unknown request class is logged with its full name before the exception is thrown.
        FileLog.e("NotifyRequestFactoryImpl", request.getClass().getName() + " type is not supported");
        throw new IllegalArgumentException("Request type is not supported");
    }
}
