/*
 * Dagger factory that assembles a NotificationApiImpl from seventeen providers captured when the
 * factory is created. Callers obtain the factory through create, and then each get call builds a
 * new instance. Four dependencies are resolved immediately: the message bus, API manager, start
 * config and activity lifecycle tracker. The remaining thirteen are wrapped with DoubleCheck.lazy,
 * so each is fetched only when the instance first asks for it. The factory holds no state beyond
 * the providers, so it can serve any number of get calls.
 */
package ru.pelraro.lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.lanrabex.logic.managers.NotifyManager;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.utils.InstallReferrerComponent;
import ru.pelraro.lanrabex.utils.events.ActivityLifecycleTracker;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyApiFactory2 implements Factory<NotificationApiImpl> {
    private final Provider<MessageBus> messageBus;

    private final Provider<ApiManager> apiManager;

    private final Provider<ApplicationModule.ApplicationStartConfig> startConfig;

    private final Provider<InstanceData> instanceData;

    private final Provider<AppStateTracker> appStateTracker;

    private final Provider<ActionExecutor> actionExecutor;

    private final Provider<EventManager> eventManager;

    private final Provider<NotifyApiSettings> apiSettings;

    private final Provider<GcmRegistrar> gcmRegistrar;

    private final Provider<EventStorage> eventStorage;

    private final Provider<NotifyGcmHandler> gcmHandler;

    private final Provider<NetworkManager> networkManager;

    private final Provider<NotifyManager> notifyManager;

    private final Provider<NotifyDownloadManager> downloadManager;

    /**
     * Supplies the ActivityLifecycleTracker, which get resolves eagerly, unlike the thirteen
     * lazily wrapped dependencies.
     */
    private final Provider<ActivityLifecycleTracker> eventBus;

    private final Provider<ComponentCallbacksListener> componentCallbacksListener;

    private final Provider<InstallReferrerComponent> installReferrerComponent;

    /**
     * Private, so instances come only from create. It just stores each provider without calling
     * it, so no dependency is built until get runs.
     */
    private NotifyApiFactory2(Provider<MessageBus> messageBusProvider, Provider<ApiManager> apiManagerProvider, Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider, Provider<InstanceData> instanceDataProvider, Provider<AppStateTracker> appStateTrackerProvider, Provider<ActionExecutor> actionExecutorProvider, Provider<EventManager> eventManagerProvider, Provider<NotifyApiSettings> apiSettingsProvider, Provider<GcmRegistrar> gcmRegistrarProvider, Provider<EventStorage> eventStorageProvider, Provider<NotifyGcmHandler> gcmHandlerProvider, Provider<NetworkManager> networkManagerProvider, Provider<NotifyManager> notifyManagerProvider, Provider<NotifyDownloadManager> downloadManagerProvider, Provider<ActivityLifecycleTracker> eventBusProvider, Provider<ComponentCallbacksListener> componentCallbacksListenerProvider, Provider<InstallReferrerComponent> installReferrerComponentProvider) {
        this.messageBus = messageBusProvider;
        this.apiManager = apiManagerProvider;
        this.startConfig = startConfigProvider;
        this.instanceData = instanceDataProvider;
        this.appStateTracker = appStateTrackerProvider;
        this.actionExecutor = actionExecutorProvider;
        this.eventManager = eventManagerProvider;
        this.apiSettings = apiSettingsProvider;
        this.gcmRegistrar = gcmRegistrarProvider;
        this.eventStorage = eventStorageProvider;
        this.gcmHandler = gcmHandlerProvider;
        this.networkManager = networkManagerProvider;
        this.notifyManager = notifyManagerProvider;
        this.downloadManager = downloadManagerProvider;
        this.eventBus = eventBusProvider;
        this.componentCallbacksListener = componentCallbacksListenerProvider;
        this.installReferrerComponent = installReferrerComponentProvider;
    }

    @Override
    public final NotificationApiImpl get() {
        // Arguments are positional and must follow the order of the NotificationApiImpl
        // constructor. Each DoubleCheck.lazy call creates a fresh Lazy per get, which calls its
        // provider at most once and caches the value for that instance only. Two instances from
        // two get calls therefore share an object only if the underlying provider itself returns
        // the same one. The four eager get calls run on every construction, so an exception from
        // any of those providers propagates out of this get.
        return new NotificationApiImpl((MessageBus) this.messageBus.get(), (ApiManager) this.apiManager.get(), (ApplicationModule.ApplicationStartConfig) this.startConfig.get(), DoubleCheck.lazy(this.instanceData), DoubleCheck.lazy(this.appStateTracker), DoubleCheck.lazy(this.actionExecutor), DoubleCheck.lazy(this.eventManager), DoubleCheck.lazy(this.apiSettings), DoubleCheck.lazy(this.gcmRegistrar), DoubleCheck.lazy(this.eventStorage), DoubleCheck.lazy(this.gcmHandler), DoubleCheck.lazy(this.networkManager), DoubleCheck.lazy(this.notifyManager), DoubleCheck.lazy(this.downloadManager), (ActivityLifecycleTracker) this.eventBus.get(), DoubleCheck.lazy(this.componentCallbacksListener), DoubleCheck.lazy(this.installReferrerComponent));
    }

    /**
     * Static entry point for obtaining the factory. The parameter order mirrors the constructor
     * and the field declarations, and the providers are passed through untouched.
     */
    public static NotifyApiFactory2 create(Provider<MessageBus> messageBusProvider, Provider<ApiManager> apiManagerProvider, Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider, Provider<InstanceData> instanceDataProvider, Provider<AppStateTracker> appStateTrackerProvider, Provider<ActionExecutor> actionExecutorProvider, Provider<EventManager> eventManagerProvider, Provider<NotifyApiSettings> apiSettingsProvider, Provider<GcmRegistrar> gcmRegistrarProvider, Provider<EventStorage> eventStorageProvider, Provider<NotifyGcmHandler> gcmHandlerProvider, Provider<NetworkManager> networkManagerProvider, Provider<NotifyManager> notifyManagerProvider, Provider<NotifyDownloadManager> downloadManagerProvider, Provider<ActivityLifecycleTracker> eventBusProvider, Provider<ComponentCallbacksListener> componentCallbacksListenerProvider, Provider<InstallReferrerComponent> installReferrerComponentProvider) {
        return new NotifyApiFactory2(messageBusProvider, apiManagerProvider, startConfigProvider, instanceDataProvider, appStateTrackerProvider, actionExecutorProvider, eventManagerProvider, apiSettingsProvider, gcmRegistrarProvider, eventStorageProvider, gcmHandlerProvider, networkManagerProvider, notifyManagerProvider, downloadManagerProvider, eventBusProvider, componentCallbacksListenerProvider, installReferrerComponentProvider);
    }
}
