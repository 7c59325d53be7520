/*
 * Builds each request type of the notify module in two ways: freshly from injected services
 * through the create methods, or restored from a saved ActionDescriptor through createRequest.
 * createDescriptor goes the other way, storing a request's Type together with its serialized data.
 * The two methods pair seven request classes with seven Type values, so a descriptor saved by one
 * can be rebuilt by the other. Services are held as dagger Lazy handles and resolved with get()
 * only when a request is built. A null or unmatched type makes both methods throw
 * IllegalArgumentException.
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
import com.google.gson.JsonParseException;

public class NotifyRequestFactoryImpl implements NotifyRequestFactory, ActionFactory {

    //region Dependencies
    @NonNull
    public final NotifyResourceParams params;

    @NonNull
    public final Lazy<InstanceData> config;

    @NonNull
    public final Lazy<LocationProvider> provider;

    @NonNull
    public final Lazy<GcmRegistrar> registrar;

    @NonNull
    public final Lazy<NotifyApiSettings> settings;

    @NonNull
    public final ApplicationModule.ApplicationStartConfig appStartConfig;

    @NonNull
    public final Lazy<NetworkManager> network;

    @NonNull
    public final Lazy<EventManager> manager;

    @NonNull
    public final Lazy<ContentStorage> cache;

    @NonNull
    public final Lazy<SimCardReader> simReader;
    //endregion

    @Inject
    public NotifyRequestFactoryImpl(@NonNull final NotifyResourceParams params,
                                    @NonNull final Lazy<InstanceData> config,
                                    @NonNull final Lazy<LocationProvider> provider,
                                    @NonNull final Lazy<GcmRegistrar> registrar,
                                    @NonNull final Lazy<NotifyApiSettings> settings,
                                    @NonNull final Lazy<EventManager> manager,
                                    @NonNull final Lazy<ContentStorage> cache,
                                    @NonNull final Lazy<SimCardReader> simReader,
                                    @NonNull final Lazy<NetworkManager> network,
                                    @NonNull final ApplicationModule.ApplicationStartConfig appStartConfig) {
        // Only references are stored and no Lazy is resolved here, so building the factory does
        // not create any of the services.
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
    public InstanceApiRequest createInstanceRequest() {
        // provider and simReader are handed over still wrapped in Lazy, so the request decides
        // when they are resolved. The other services are resolved now.
        return new InstanceApiRequest(this.network.get(), this.params, this.config.get(), this.provider, this.simReader, this.registrar.get(), this.settings.get(), this.appStartConfig);
    }

    @Override
    public EventsApiRequest createEventsRequest() {
        return new EventsApiRequest(this.config.get(), this.network.get(), this.params, this.appStartConfig, this.settings.get(), this.manager.get());
    }

    @Override
    public NotifyInAppRequest createInAppRequest(@Nullable final List<RequestTimestamp> messages) {
        // messages may be null and is passed on as is.
        return new NotifyInAppRequest(this.config.get(), this.network.get(), this.appStartConfig, this.settings.get(), messages);
    }

    @Override
    public NotifyBannerRequest createBannerRequest(@Nullable final List<RequestTimestamp> banners) {
        return new NotifyBannerRequest(this.config.get(), this.network.get(), this.appStartConfig, this.settings.get(), banners);
    }

    @Override
    public ContentApiRequest createContentRequest(@NonNull final String content,
                          @NonNull final String credentials) {
        // The Context comes from InstanceData, and the cache is passed unresolved.
        return new ContentApiRequest(this.config.get().getContext(), this.network.get(), this.appStartConfig, this.cache, content, credentials);
    }

    @Override
    public CallbackRequest createCallbackRequest(@NonNull final String callback) {
        return new CallbackRequest(this.config.get().getContext(), this.network.get(), this.appStartConfig, callback);
    }

    @Override
    public NotifyPushStatusApiRequest createPushStatusRequest(@NonNull final String messageId,
                                        @NonNull final String clickUrl,
                                        final long timestampUtc) {
        return new NotifyPushStatusApiRequest(this.config.get(), this.network.get(), this.appStartConfig, messageId, clickUrl, timestampUtc);
    }

    @Nullable
    @Override
    public RequestBase<?> createRequest(@NonNull final ActionDescriptor descriptor) throws MalformedURLException, JsonParseException {
        // The type is read once. A null type skips the switch and reaches the final throw.
        final ActionDescriptor.Type type = descriptor.type;
        if (type != null) {
            switch (type) {
                case INSTANCE: {
                    // The restoring constructor takes the saved data but no GcmRegistrar, unlike
                    // the one used in createInstanceRequest.
                    return new InstanceApiRequest(this.network.get(), this.params, this.config.get(), this.provider, this.simReader, this.settings.get(), this.appStartConfig, descriptor.getData());
                }
                case EVENTS: {
                    // The descriptor's data is ignored. An events request is always rebuilt from
                    // the current services.
                    return createEventsRequest();
                }
                case CONTENT: {
                    return new ContentApiRequest(this.config.get().getContext(), this.network.get(), this.appStartConfig, this.cache, descriptor.getData());
                }
                case CALLBACK: {
                    return new CallbackRequest(this.config.get().getContext(), this.network.get(), this.appStartConfig, descriptor.getData());
                }
                case NOTIFY_PUSH_STATUS: {
                    return new NotifyPushStatusApiRequest(this.config.get(), this.network.get(), this.appStartConfig, descriptor.getData());
                }
                case NOTIFY_INAPP_UPDATE: {
                    return new NotifyInAppRequest(this.config.get(), this.network.get(), this.appStartConfig, descriptor.getData());
                }
                case NOTIFY_BANNER_UPDATE: {
                    return new NotifyBannerRequest(this.config.get(), this.network.get(), this.appStartConfig, descriptor.getData());
                }
            }
            // Reached when the type is non-null but has no case in the switch.
            throw new IllegalArgumentException(descriptor.type + " type is not supported");
        }
        throw new IllegalArgumentException("Null type is not supported");
    }

    @Nullable
    @Override
    public ActionDescriptor createDescriptor(@NonNull final RequestBase<?> request) throws JsonParseException {
        // Each branch pairs with one case in createRequest. A new request class needs a branch
        // here and a case there, or it cannot be saved and restored.
        if (request instanceof InstanceApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.INSTANCE, request.getSerializedData());
        }
        if (request instanceof EventsApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.EVENTS, request.getSerializedData());
        }
        if (request instanceof ContentApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CONTENT, request.getSerializedData());
        }
        if (request instanceof CallbackRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CALLBACK, request.getSerializedData());
        }
        if (request instanceof NotifyPushStatusApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_PUSH_STATUS, request.getSerializedData());
        }
        if (request instanceof NotifyInAppRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_INAPP_UPDATE, request.getSerializedData());
        }
        if (request instanceof NotifyBannerRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_BANNER_UPDATE, request.getSerializedData());
        }
        // The full class name goes to the file log, while the thrown message stays generic.
        FileLog.e("NotifyRequestFactoryImpl", request.getClass().getName() + " type is not supported");
        throw new IllegalArgumentException("Request type is not supported");
    }
}
