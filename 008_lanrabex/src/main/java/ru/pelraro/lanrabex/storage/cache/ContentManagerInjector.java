/*
 * Fills the injectable fields of a NotificationStateStore from seven providers passed to the
 * constructor. injectMembers calls get() at once for the action executor, request factory, API
 * manager and message bus. It wraps content storage, the settings plugin and the event manager in
 * DoubleCheck.lazy, so each is created only on its first get() and then reused by that wrapper.
 * The static setters assign one field on an existing store. Fields are written directly, so this
 * class must stay in the store's package, where apiManager, eventManager and messageBus are
 * package-private.
 */
package ru.pelraro.lanrabex.storage.cache;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class ContentManagerInjector implements MembersInjector<NotificationStateStore> {

    /**
     * Providers are kept rather than resolved here and are queried on each injectMembers call, so
     * every injected store gets its own lazy wrappers.
     */
    private Provider<ContentStorage> streamStorageProvider;
    private Provider<ActionExecutor> actionExecutorProvider;
    /**
     * Supplies the SettingsPlugin that lands in the store's downloadApi field.
     */
    private Provider<SettingsPlugin> downloadApiProvider;
    /**
     * Supplies the RequestFactory that lands in the store's contentConfig field.
     */
    private Provider<RequestFactory> configProvider;
    private Provider<ApiManager> apiManagerProvider;
    private Provider<EventManager> eventManagerProvider;
    private Provider<MessageBus> messageBusProvider;

    public ContentManagerInjector(
            Provider<ContentStorage> streamStorageProvider,
            Provider<ActionExecutor> actionExecutorProvider,
            Provider<SettingsPlugin> downloadApiProvider,
            Provider<RequestFactory> configProvider,
            Provider<ApiManager> apiManagerProvider,
            Provider<EventManager> eventManagerProvider,
            Provider<MessageBus> messageBusProvider) {
        this.streamStorageProvider = streamStorageProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.downloadApiProvider = downloadApiProvider;
        this.configProvider = configProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.eventManagerProvider = eventManagerProvider;
        this.messageBusProvider = messageBusProvider;
    }

    /**
     * Set streamStorage.
     */
    public static void setStreamStorage(
            NotificationStateStore instance,
            Lazy<ContentStorage> streamStorage) {
        // The caller passes a ready Lazy, so the caller decides whether the ContentStorage is
        // created on demand or already exists.
        instance.streamStorage = streamStorage;
    }

    /**
     * Set actionExecutor.
     */
    public static void setActionExecutor(
            NotificationStateStore instance,
            ActionExecutor actionExecutor) {
        instance.actionExecutor = actionExecutor;
    }

    /**
     * Set downloadApi.
     */
    public static void setDownloadApi(
            NotificationStateStore instance,
            Lazy<SettingsPlugin> downloadApi) {
        instance.downloadApi = downloadApi;
    }

    /**
     * Set contentConfig.
     */
    public static void setContentConfig(
            NotificationStateStore instance,
            RequestFactory config) {
        instance.contentConfig = config;
    }

    /**
     * Set apiManager.
     */
    public static void setApiManager(
            NotificationStateStore instance,
            ApiManager apiManager) {
        instance.apiManager = apiManager;
    }

    /**
     * Set eventManager.
     */
    public static void setEventManager(
            NotificationStateStore instance,
            Lazy<EventManager> eventManager) {
        instance.eventManager = eventManager;
    }

    /**
     * Set messageBus.
     */
    public static void setMessageBus(
            NotificationStateStore instance,
            MessageBus messageBus) {
        instance.messageBus = messageBus;
    }

    @Override
    public final void injectMembers(NotificationStateStore storage) {
        // Deferred: the store resolves ContentStorage only when a consumed file stream has to be
        // reopened for decoding.
        storage.streamStorage = DoubleCheck.lazy(streamStorageProvider);
        // Resolved eagerly, because the store uses these objects directly rather than through
        // Lazy.
        storage.actionExecutor = actionExecutorProvider.get();
        storage.downloadApi = DoubleCheck.lazy(downloadApiProvider);
        storage.contentConfig = configProvider.get();
        storage.apiManager = apiManagerProvider.get();
        // Deferred until an error event has to be recorded.
        storage.eventManager = DoubleCheck.lazy(eventManagerProvider);
        storage.messageBus = messageBusProvider.get();
    }
}
