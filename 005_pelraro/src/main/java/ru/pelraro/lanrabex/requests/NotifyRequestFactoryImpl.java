/*
 * Creates each notify request type in two ways: fresh through the NotifyRequestFactory methods,
 * and as a round trip through ActionDescriptor with the ActionFactory pair createDescriptor and
 * createRequest. createDescriptor tags a request with its type and serialized data, and
 * createRequest switches on that type to call the matching rebuilding constructor. Dependencies
 * arrive as dagger Lazy holders and are resolved with get() when a request is built, except three
 * that are handed on still lazy. The same appStartConfig goes to every request.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.net.MalformedURLException;
import java.util.List;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.ActionFactory;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class NotifyRequestFactoryImpl implements NotifyRequestFactory, ActionFactory {
    private final NotifyResourceParams params;
    /**
     * Supplies InstanceData; ContentApiRequest and CallbackRequest take only its Context.
     */
    private final Lazy<InstanceData> config;
    /**
     * Passed on unresolved, together with simReader, to InstanceApiRequest.
     */
    private final Lazy<LocationProvider> provider;
    private final Lazy<GcmRegistrar> registrar;
    private final Lazy<NotifyApiSettings> settings;
    private final Lazy<EventManager> manager;
    /**
     * Passed on unresolved to ContentApiRequest.
     */
    private final Lazy<ContentStorage> cache;
    private final Lazy<SimCardReader> simReader;
    private final Lazy<NetworkManager> network;
    /**
     * Not lazy; shared by every request created here.
     */
    private final ApplicationModule.ApplicationStartConfig appStartConfig;

    @Inject
    NotifyRequestFactoryImpl(@NonNull NotifyResourceParams params,
                         @NonNull Lazy<InstanceData> config,
                         @NonNull Lazy<LocationProvider> provider,
                         @NonNull Lazy<GcmRegistrar> registrar,
                         @NonNull Lazy<NotifyApiSettings> settings,
                         @NonNull Lazy<EventManager> manager,
                         @NonNull Lazy<ContentStorage> cache,
                         @NonNull Lazy<SimCardReader> simReader,
                         @NonNull Lazy<NetworkManager> network,
                         @NonNull ApplicationModule.ApplicationStartConfig appStartConfig) {
        this.params = params;
        this.config = config;
        this.provider = provider;
        this.registrar = registrar;
        this.settings = settings;
        this.manager = manager;
        this.cache = cache;
        this.simReader = simReader;
        this.network = network;
        this.appStartConfig = appStartConfig;
    }

    @Override
    public final InstanceApiRequest newInstanceRequest() {
        // The fresh instance request also receives the resolved GcmRegistrar, which the rebuilt
        // one in createRequest doesn't get.
        return new InstanceApiRequest(network.get(), params, config.get(), provider,
                simReader, registrar.get(), settings.get(), appStartConfig);
    }

    @Override
    public final EventsApiRequest newEventsRequest() {
        return new EventsApiRequest(config.get(), network.get(), params, appStartConfig,
                settings.get(), manager.get());
    }

    @Override
    public final NotifyInAppRequest newNotifyInAppRequest(@Nullable List<NotifyInAppRequest.InAppTimestamp> currentInApps) {
        return new NotifyInAppRequest(config.get(), network.get(), appStartConfig,
                settings.get(), currentInApps);
    }

    @Override
    public final ContentApiRequest newContentRequest(@NonNull String contentId,
                                                     @NonNull String type) {
        // The content id and type are passed on unchanged, with the Context taken from config.
        return new ContentApiRequest(config.get().getContext(), network.get(),
                appStartConfig, cache, contentId, type);
    }

    @Override
    public final CallbackRequest newCallbackRequest(@NonNull String callbackUri) {
        return new CallbackRequest(config.get().getContext(), network.get(),
                appStartConfig, callbackUri);
    }

    @Override
    public final NotifyPushStatusApiRequest newNotifyPushStatusRequest(@NonNull String id, @NonNull String status,
                                                                       long timestamp) {
        return new NotifyPushStatusApiRequest(config.get(), network.get(),
                appStartConfig, id, status, timestamp);
    }

    @Nullable
    @Override
    public RequestBase createRequest(@NonNull final ActionDescriptor descriptor) throws MalformedURLException,
            JsonParseException {
        // Checked first because switching on a null enum throws NullPointerException; this gives a
        // clearer error instead.
        if (descriptor.type == null) {
            throw new IllegalArgumentException("Null type is not supported");
        }
        switch (descriptor.type) {
            case INSTANCE:
                return new InstanceApiRequest(network.get(), params, config.get(), provider,
                        simReader, settings.get(), appStartConfig, descriptor.getData());
            case NOTIFY_INAPP_UPDATE:
                return new NotifyInAppRequest(config.get(), network.get(),
                        appStartConfig, descriptor.getData());
            case EVENTS:
                // EVENTS ignores the descriptor's data and builds a new request from the current
                // settings and event manager.
                return new EventsApiRequest(config.get(), network.get(), params, appStartConfig,
                        settings.get(), manager.get());
            case CONTENT:
                return new ContentApiRequest(config.get().getContext(), network.get(),
                        appStartConfig, cache, descriptor.getData());
            case CALLBACK:
                return new CallbackRequest(config.get().getContext(), network.get(),
                        appStartConfig, descriptor.getData());
            case NOTIFY_PUSH_STATUS:
                return new NotifyPushStatusApiRequest(config.get(), network.get(),
                        appStartConfig, descriptor.getData());
            default:
                // Any enum constant not listed above is rejected.
                throw new IllegalArgumentException(descriptor.type + " type is not supported");
        }
    }

    @Nullable
    @Override
    public ActionDescriptor createDescriptor(@NonNull final RequestBase request) throws JsonParseException {
        // Each type set in this chain has a case in createRequest, and every case but EVENTS
        // passes the serialized data back to a constructor, so the two methods must change
        // together.
        if (request instanceof InstanceApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.INSTANCE, request.getSerializedData());
        } else if (request instanceof EventsApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.EVENTS, request.getSerializedData());
        } else if (request instanceof ContentApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CONTENT, request.getSerializedData());
        } else if (request instanceof CallbackRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CALLBACK, request.getSerializedData());
        } else if (request instanceof NotifyPushStatusApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_PUSH_STATUS, request.getSerializedData());
        } else if (request instanceof NotifyInAppRequest) {
            // For NotifyInAppRequest the data is NotifyInAppRequestData JSON from
            // NotifyApiRequestBase.getSerializedData, which its serialized-data constructor parses
            // back.
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_INAPP_UPDATE, request.getSerializedData());
        } else {
            // An unknown request class is logged by name before IllegalArgumentException is
            // thrown.
            FileLog.e("NotifyRequestFactoryImpl", request.getClass().getName() + " type is not supported");
            throw new IllegalArgumentException("Request type is not supported");
        }
    }
}
