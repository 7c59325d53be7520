/*
 * Dagger factory that assembles a NotificationApiImpl from seventeen providers handed over by
 * NotificationComponentImpl. The constructor only stores the providers, and nothing is resolved
 * until get(). get() fetches four of them immediately and passes the other thirteen as Lazy
 * wrappers. Several of the component's providers here are DelegateFactory placeholders: the event
 * manager, the action executor and the app state tracker. All of them are among the lazily passed
 * ones, so calling get() resolves none of them.
 */
package app.notify;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lifecycle.ActivityTracker;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.ComponentCallbacksListener;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandlerImpl;
import ru.pelraro.lanrabex.logic.managers.NotifyManager;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.lanrabex.utils.InstallReferrerComponent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Builds a new NotificationApiImpl on every get(). One-per-component comes only from the
 * DoubleCheck wrapper in NotificationComponentImpl.
 */
public final class NotificationApiFactory implements Factory<NotificationApiImpl> {
    public final Provider<ActionExecutor> actionExecutorProvider;
    public final Provider<NotifyApiSettings> apiSettingsProvider;
    public final Provider<ApiManager> apiManagerProvider;
    public final Provider<EventStorage> eventStorageProvider;
    public final Provider<EventManager> eventManagerProvider;
    public final Provider<GcmRegistrar> gcmRegistrarProvider;
    /**
     * The component supplies the gcm handler provider in this slot.
     */
    public final Provider<NotifyGcmHandlerImpl> lifecycleHookProvider;
    public final Provider<MessageBus> messageBusProvider;
    public final Provider<NetworkManager> networkManagerProvider;
    public final Provider<InstanceData> instanceDataProvider;
    public final Provider<AppStateTracker> appStateTrackerProvider;
    public final Provider<NotifyManager> notifyManagerProvider;
    public final Provider<NotifyDownloadManager> downloadManagerProvider;
    /**
     * Typed ActivityTracker; the component passes its scoped ActivityTracker provider here, and
     * get() resolves it eagerly rather than as a Lazy.
     */
    public final Provider<ActivityTracker> connectivityTrackerProvider;
    public final Provider<ComponentCallbacksListener> componentCallbacksProvider;
    /**
     * The component passes an unscoped factory in this slot, so every provider get() would create
     * a new component; the DoubleCheck.lazy in get() keeps one per NotificationApiImpl.
     */
    public final Provider<InstallReferrerComponent> installReferrerProvider;
    public final Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;

    /**
     * Parameter order differs from the field order and is positional: NotificationComponentImpl
     * passes its providers in exactly this sequence. Many of those arguments go through raw
     * Provider casts, so a mismatched order would still compile and fail only as a
     * ClassCastException once a value is used.
     */
    public NotificationApiFactory(Provider<MessageBus> messageBusProvider, Provider<ApiManager> apiManagerProvider, Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider, Provider<InstanceData> instanceDataProvider, Provider<AppStateTracker> appStateTrackerProvider, Provider<ActionExecutor> actionExecutorProvider, Provider<EventManager> eventManagerProvider, Provider<NotifyApiSettings> apiSettingsProvider, Provider<GcmRegistrar> gcmRegistrarProvider, Provider<EventStorage> eventStorageProvider, Provider<NotifyGcmHandlerImpl> lifecycleHookProvider, Provider<NetworkManager> networkManagerProvider, Provider<NotifyManager> notifyManagerProvider, Provider<NotifyDownloadManager> downloadManagerProvider, Provider<ActivityTracker> connectivityTrackerProvider, Provider<ComponentCallbacksListener> componentCallbacksProvider, Provider<InstallReferrerComponent> installReferrerProvider) {
        this.messageBusProvider = messageBusProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.startConfigProvider = startConfigProvider;
        this.instanceDataProvider = instanceDataProvider;
        this.appStateTrackerProvider = appStateTrackerProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.eventManagerProvider = eventManagerProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.gcmRegistrarProvider = gcmRegistrarProvider;
        this.eventStorageProvider = eventStorageProvider;
        this.lifecycleHookProvider = lifecycleHookProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.notifyManagerProvider = notifyManagerProvider;
        this.downloadManagerProvider = downloadManagerProvider;
        this.connectivityTrackerProvider = connectivityTrackerProvider;
        this.componentCallbacksProvider = componentCallbacksProvider;
        this.installReferrerProvider = installReferrerProvider;
    }

    @Override // javax.inject.Provider
    public NotificationApiImpl get() {
        // Arguments are positional and follow the NotificationApiImpl constructor. Only the
        // message bus, ApiManager, start config and ActivityTracker are fetched now. Every other
        // dependency gets its own DoubleCheck.lazy, which calls the provider on the first
        // Lazy.get() and returns that cached value afterwards. As a result, building the API does
        // not build the notify manager, download manager, event storage and the rest.
        return new NotificationApiImpl(
                this.messageBusProvider.get(),
                this.apiManagerProvider.get(),
                this.startConfigProvider.get(),
                DoubleCheck.lazy(this.instanceDataProvider),
                DoubleCheck.lazy(this.appStateTrackerProvider),
                DoubleCheck.lazy(this.actionExecutorProvider),
                DoubleCheck.lazy(this.eventManagerProvider),
                DoubleCheck.lazy(this.apiSettingsProvider),
                DoubleCheck.lazy(this.gcmRegistrarProvider),
                DoubleCheck.lazy(this.eventStorageProvider),
                DoubleCheck.lazy(this.lifecycleHookProvider),
                DoubleCheck.lazy(this.networkManagerProvider),
                DoubleCheck.lazy(this.notifyManagerProvider),
                DoubleCheck.lazy(this.downloadManagerProvider),
                connectivityTrackerProvider.get(),
                DoubleCheck.lazy(this.componentCallbacksProvider),
                DoubleCheck.lazy(this.installReferrerProvider)
        );
    }
}
