/*
 * Builds and holds the notification object graph: the constructor runs initialize(), which creates
 * one Provider per binding, and get() and the inject methods read from those providers. Bindings
 * owned by the parent ApiComponent come through the nested adapter classes, which ask the parent
 * again on every get(). Most local bindings are wrapped in DoubleCheck.provider, so each is
 * created once per component on first use and then shared by every consumer. initialize() only
 * wires factories and calls no get(), so nothing is built until get() or an inject method runs.
 */
package app.notify;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import eventstorage.EventDbFactory;
import eventstorage.EventStorageFactory;
import app.notify.factory.NotifyBannerManagerFactory;
import app.notify.factory.NotifyInAppManagerFactory;
import app.notify.factory.NotifyManagerImplFactory;
import app.notify.factory.NotifyPushManagerFactory;
import lifecycle.ActivityTracker;
import lifecycle.ActivityTrackerFactory;
import utils.InstallReferrerComponentFactory;
import utils.NotifyChannelSettingsFactory;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.ComponentCallbacksListenerFactory;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyApiSettingsImpl;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandlerImpl;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandlerImplFactory;
import ru.pelraro.lanrabex.logic.BannerNotifyLogic;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.lanrabex.logic.factory.InAppStateFactory;
import ru.pelraro.lanrabex.logic.factory.PushStateFactory;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.managers.NotifyPushManager;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.requests.NotifyRequestFactoryImpl;
import ru.pelraro.lanrabex.requests.NotifyRequestFactoryImplFactory;
import ru.pelraro.lanrabex.storage.InstanceStorage;
import ru.pelraro.lanrabex.storage.InstanceStorageFactory;
import ru.pelraro.lanrabex.storage.NotifyInstanceDataImpl;
import ru.pelraro.lanrabex.storage.NotifyInstanceDataImplFactory;
import ru.pelraro.lanrabex.storage.NotifySettingsImpl;
import ru.pelraro.lanrabex.storage.NotifySettingsImplFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerImpl;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorageImpl;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideContextFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyPolicyConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyResourceParamsFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvidePlatformManagerFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideSocketFactoryProviderFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideStartConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl_Factory;
import ru.pelraro.notify.core.api.NotifyApi;
import ru.pelraro.notify.core.api.NotifyApi_MembersInjector;
import ru.pelraro.notify.core.api.ResourceParamsBase;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.gcm.GcmRegistrarImpl_Factory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.ActionExecutorImpl_Factory;
import ru.pelraro.notify.core.requests.ActionFactory;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManagerImpl_Factory;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotificationComponentImpl implements NotificationComponent {
    public Provider<ActionExecutor> actionExecutor;
    /**
     * Kept after construction because inject(InAppStateFactory) reads the ApiManager straight from
     * it.
     */
    public final ApiComponent apiComponent;
    /**
     * Kept because get() and the inject methods lean on it: the inject methods call the module's
     * static provide methods directly instead of going through the Provider fields.
     */
    public final ApplicationModule applicationModule;
    public Provider<Context> context;
    public Provider<ActivityTracker> connectivityTracker;
    public Provider<NotifyDownloadManagerImpl> downloadManager;
    public Provider<EventStorageImpl> eventStorage;
    public Provider<GcmRegistrar> gcmRegistrar;
    public Provider<NotifyGcmHandlerImpl> gcmHandler;
    public Provider<NotifyInAppManager> inAppManager;
    public Provider<NotifyInstanceDataImpl> instanceData;
    public Provider<NotificationApiImpl> notificationApi;
    public Provider<NotifyManagerImpl> notifyManager;
    public Provider<SQLiteOpenHelper> sqliteHelper;
    public Provider<NotifySettingsImpl> settings;
    public Provider<NotifyPushManager> pushManager;
    public Provider<NotifyApiSettingsImpl> apiSettings;
    public Provider<NotifyRequestFactoryImpl> requestFactory;
    public Provider<NetworkManager> networkManager;
    public Provider<NotifyResourceParams> resourceParams;
    public Provider<SessionIdGenerator> sessionIdGenerator;
    public Provider<SessionStateTracker> appStateTracker;
    public Provider<AlarmManager> alarmManager;
    public Provider<ApplicationModule.NetworkPolicyConfig> networkPolicyConfig;
    public Provider<ApplicationModule.ApplicationStartConfig> startConfig;
    public Provider<LockManager> lockManager;
    public Provider<LocationProvider> locationProvider;
    public Provider<ApiManager> apiManager;
    public Provider<ResourceParamsBase> resourceParamsBase;
    public Provider<MessageBus> messageBus;
    /**
     * The event manager binding; consumers that expect an EventManager receive it through raw
     * Provider casts.
     */
    public Provider<EventManagerImpl> taskScheduler;
    public Provider<InstanceStorage> storageAccess;
    public Provider<SimCardReader> simCardReader;
    public Provider<NotificationBarManager> notificationBarManager;
    /**
     * A fixed-instance provider of this component, passed to the push, in-app and banner manager
     * factories.
     */
    public Provider<NotificationComponent> selfComponent;

    /**
     * Fields are assigned before initialize() because the inject methods use them; initialize()
     * itself reads only its parameters and the Provider fields it assigns as it goes.
     */
    public NotificationComponentImpl(ApplicationModule applicationModule, ApiComponent apiComponent) {
        this.apiComponent = apiComponent;
        this.applicationModule = applicationModule;
        initialize(applicationModule, apiComponent);
    }

    @Override // javax.inject.Provider
    public NotificationApi get() {
        // notificationApi is DoubleCheck-scoped, so every call returns the same
        // NotificationApiImpl. The first call builds it, fetching the message bus, ApiManager,
        // start config and ActivityTracker at that moment.
        return this.notificationApi.get();
    }

    @Override // app.notify.NotificationComponent
    public void inject(BaseNotifyLogic logic) {
        // Only Lazy wrappers are set here, so injecting resolves nothing; the raw cast drops the
        // EventManagerImpl type parameter so the provider fits the field.
        logic.eventManager = DoubleCheck.lazy((Provider) this.taskScheduler);
        logic.apiManager = DoubleCheck.lazy(this.apiManager);
        logic.messageBus = DoubleCheck.lazy(this.messageBus);
    }

    @Override // app.notify.NotificationComponent
    public void inject(InAppStateFactory logic) {
        logic.messageBus = DoubleCheck.lazy(this.messageBus);
        // Unlike the other members, the ApiManager is read straight from the parent component
        // here, once, not through the apiManager provider; a null result throws
        // NullPointerException with this message.
        logic.apiManager = (ApiManager) Preconditions.checkNotNull(this.apiComponent.get(), "Cannot return null from a non-@Nullable component method");
        logic.eventManager = DoubleCheck.lazy((Provider) this.taskScheduler);
        logic.appStateTracker = DoubleCheck.lazy((Provider) this.appStateTracker);
        // Resolved eagerly and shared: downloadManager is scoped, so every injected logic object
        // gets the same instance. Its factory takes the delegate-backed action executor, request
        // factory and event manager providers, which only forward once initialize() has set their
        // delegates.
        logic.downloadManager = (NotifyDownloadManager) this.downloadManager.get();
        logic.apiSettings = DoubleCheck.lazy((Provider) this.apiSettings);
        // The Context comes from the module's static method on each call rather than from the
        // context provider field.
        logic.context = ApplicationModule_ProvideContextFactory.provideContext(this.applicationModule);
        // Both go through their placeholders, which forward to the scoped instances set in
        // initialize(), so every logic object shares one action executor and one request factory.
        logic.actionExecutor = this.actionExecutor.get();
        logic.requestFactory = (NotifyRequestFactory) this.requestFactory.get();
        logic.networkManager = DoubleCheck.lazy(this.networkManager);
    }

    @Override // app.notify.NotificationComponent
    public void inject(PushStateFactory logic) {
        logic.messageBus = DoubleCheck.lazy(this.messageBus);
        logic.apiSettings = DoubleCheck.lazy((Provider) this.apiSettings);
        logic.eventManager = DoubleCheck.lazy((Provider) this.taskScheduler);
        logic.notificationBarManager = DoubleCheck.lazy(this.notificationBarManager);
        logic.downloadManager = (NotifyDownloadManager) this.downloadManager.get();
        logic.alarmManager = DoubleCheck.lazy(this.alarmManager);
        // Unlike inject(InAppStateFactory) and inject(BannerNotifyLogic), the app state tracker is
        // resolved now. CoreLogicFactory then fetches only the ApiManager and message bus at once
        // and keeps its event manager lazy.
        logic.appStateTracker = (AppStateTracker) this.appStateTracker.get();
        logic.context = ApplicationModule_ProvideContextFactory.provideContext(this.applicationModule);
        logic.actionExecutor = this.actionExecutor.get();
        logic.requestFactory = (NotifyRequestFactory) this.requestFactory.get();
        logic.networkManager = DoubleCheck.lazy(this.networkManager);
    }

    @Override // app.notify.NotificationComponent
    public void inject(BannerNotifyLogic logic) {
        // Same wiring as inject(InAppStateFactory) minus the ApiManager.
        logic.messageBus = DoubleCheck.lazy(this.messageBus);
        logic.eventManager = DoubleCheck.lazy((Provider) this.taskScheduler);
        logic.appStateTracker = DoubleCheck.lazy((Provider) this.appStateTracker);
        logic.downloadManager = (NotifyDownloadManager) this.downloadManager.get();
        logic.apiSettings = DoubleCheck.lazy((Provider) this.apiSettings);
        logic.context = ApplicationModule_ProvideContextFactory.provideContext(this.applicationModule);
        logic.actionExecutor = this.actionExecutor.get();
        logic.requestFactory = (NotifyRequestFactory) this.requestFactory.get();
        logic.networkManager = DoubleCheck.lazy(this.networkManager);
    }

    @Override // app.notify.NotificationComponent
    public void inject(NotifyApi notifyApi) {
        // Resource params and start config come from the module's static methods, so each call
        // asks the module again. The network manager and API settings are resolved now, while
        // location, SIM card reader and instance data stay lazy.
        NotifyApi_MembersInjector.injectNotifyResourceParams(notifyApi, ApplicationModule_ProvideNotifyResourceParamsFactory.provideNotifyResourceParams(this.applicationModule));
        NotifyApi_MembersInjector.injectAppConfig(notifyApi, ApplicationModule_ProvideStartConfigFactory.provideStartConfig(this.applicationModule));
        NotifyApi_MembersInjector.injectLocationProvider(notifyApi, DoubleCheck.lazy(this.locationProvider));
        NotifyApi_MembersInjector.injectSimCardReader(notifyApi, DoubleCheck.lazy(this.simCardReader));
        NotifyApi_MembersInjector.injectNetworkManager(notifyApi, this.networkManager.get());
        NotifyApi_MembersInjector.injectSettings(notifyApi, (NotifyApiSettings) this.apiSettings.get());
        NotifyApi_MembersInjector.injectConfig(notifyApi, DoubleCheck.lazy((Provider) this.instanceData));
    }

    /**
     * Each factory captures the Provider references it is given when it is constructed, so a field
     * must be assigned before it is passed on. A field passed while still null would only fail
     * later, when that factory's get() runs.
     */
    public final void initialize(final ApplicationModule applicationModule, final ApiComponent component) {
        // Unscoped adapters over the parent component; each get() asks the parent again.
        this.messageBus = new MessageBusProvider(component);
        this.apiManager = new ApiManagerProvider(component);
        this.startConfig = ApplicationModule_ProvideStartConfigFactory.create(applicationModule);
        ApplicationModule_ProvideContextFactory contextFactory = ApplicationModule_ProvideContextFactory.create(applicationModule);
        this.context = contextFactory;
        // Scoped: the same NotifySettingsImpl is later passed, through raw casts, as the key-value
        // storage of the gcm registrar and the action executor, and as the settings of many other
        // factories.
        this.settings = DoubleCheck.provider(new NotifySettingsImplFactory(this.apiManager, contextFactory));
        ApplicationModule_ProvideNotifyResourceParamsFactory resourceParamsFactory = ApplicationModule_ProvideNotifyResourceParamsFactory.create(applicationModule);
        this.resourceParams = resourceParamsFactory;
        Provider<Context> contextProvider = this.context;
        // Needs settings and resource params, so it comes after both.
        this.instanceData = DoubleCheck.provider(new NotifyInstanceDataImplFactory(contextProvider, (Provider) this.settings, resourceParamsFactory));
        this.sessionIdGenerator = new SessionIdProvider(component);
        // Cyclic dependencies start as placeholders that are filled in below via setDelegate
        this.appStateTracker = (Provider<SessionStateTracker>) new DelegateFactory();
        this.alarmManager = new AlarmManagerProvider(component);
        this.networkPolicyConfig = ApplicationModule_ProvideNotifyPolicyConfigFactory.create(applicationModule);
        ApplicationModule_ProvideSocketFactoryProviderFactory socketFactoryProvider = ApplicationModule_ProvideSocketFactoryProviderFactory.create(applicationModule);
        this.networkManager = DoubleCheck.provider((Provider) NetworkManagerImpl_Factory.create(this.context, this.messageBus, this.networkPolicyConfig, socketFactoryProvider));
        this.lockManager = new LockManagerProvider(component);
        this.locationProvider = new LocationProviderProvider(component);
        // resourceParams itself is unscoped, so each of its get() calls goes to the module; this
        // scoped view caches the first result. The gcm registrar receives this cached view, while
        // instance data, the request factory and the gcm handler take the unscoped one.
        this.resourceParamsBase = DoubleCheck.provider((Provider) this.resourceParams);
        this.gcmRegistrar = DoubleCheck.provider((Provider) GcmRegistrarImpl_Factory.create(
                this.context,
                this.lockManager,
                this.apiManager,
                this.messageBus,
                this.resourceParamsBase,
                ApplicationModule_ProvidePlatformManagerFactory.create(applicationModule),
                (Provider<KeyValueStorage>) (Provider) this.settings));
        // Until setDelegate runs for a placeholder, calling get() on it throws
        // IllegalStateException, so before then it may only be handed to factories that store it.
        this.taskScheduler = (Provider<EventManagerImpl>) new DelegateFactory();
        this.actionExecutor = (Provider<ActionExecutor>) new DelegateFactory();
        // The request factory placeholder is also held in a local and passed to PushManagerFactory
        // as is.
        DelegateFactory delegateFactory = new DelegateFactory();
        this.requestFactory = (Provider) delegateFactory;
        // apiSettings is built before its inputs are real: it gets the event manager, action
        // executor and request factory placeholders. The request factory and event manager later
        // take apiSettings in turn.
        this.apiSettings = DoubleCheck.provider(new PushManagerFactory(
                this.messageBus,
                this.apiManager,
                (Provider) this.taskScheduler,
                (Provider) this.instanceData,
                this.alarmManager,
                this.actionExecutor,
                delegateFactory,
                (Provider) this.settings,
                this.context,
                this.gcmRegistrar));
        this.storageAccess = DoubleCheck.provider(new InstanceStorageFactory((Provider) this.instanceData));
        this.simCardReader = new SimCardReaderProvider(component);
        // First delegate set: the request factory needs apiSettings and storageAccess, both built
        // above, and still only the event manager placeholder.
        DelegateFactory.setDelegate(this.requestFactory, DoubleCheck.provider(new NotifyRequestFactoryImplFactory(
                this.resourceParams,
                (Provider) this.instanceData,
                this.locationProvider,
                this.gcmRegistrar,
                (Provider) this.apiSettings,
                (Provider) this.taskScheduler,
                (Provider) this.storageAccess,
                this.simCardReader,
                this.networkManager,
                this.startConfig)));
        // The action executor takes the request factory, cast to an ActionFactory provider, so it
        // is set after the request factory.
        DelegateFactory.setDelegate(this.actionExecutor, DoubleCheck.provider((Provider)
                ActionExecutorImpl_Factory.create(this.apiManager, this.networkManager, (Provider<KeyValueStorage>) (Provider) this.settings, this.messageBus, this.lockManager, (Provider<ActionFactory>) (Provider) this.requestFactory)));
        // The event storage must exist before the event manager delegate, which takes it. It
        // depends on this scoped SQLite helper and on apiSettings.
        this.sqliteHelper = DoubleCheck.provider((Provider) new EventDbFactory(this.context));
        this.eventStorage = DoubleCheck.provider(new EventStorageFactory(
                this.context,
                this.sqliteHelper,
                ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory.create(applicationModule),
                this.startConfig,
                this.messageBus,
                (Provider) this.apiSettings));
        // The event manager takes the still-empty app state tracker placeholder, and the tracker
        // below takes this event manager, which closes the cycle.
        DelegateFactory.setDelegate(this.taskScheduler, DoubleCheck.provider(new EventManagerImpl_Factory(
                this.messageBus,
                this.apiManager,
                (Provider) this.appStateTracker,
                this.startConfig,
                this.alarmManager,
                this.actionExecutor,
                (Provider) this.settings,
                (Provider) this.eventStorage,
                (Provider) this.apiSettings,
                (Provider) this.requestFactory,
                this.lockManager)));
        // After this line every placeholder forwards to a scoped provider, so the remaining
        // factories and any later get() can use them.
        DelegateFactory.setDelegate(this.appStateTracker, DoubleCheck.provider(new CoreLogicFactory(this.apiManager, this.messageBus, this.sessionIdGenerator, (Provider) this.taskScheduler)));
        this.gcmHandler = DoubleCheck.provider(new NotifyGcmHandlerImplFactory(
                this.messageBus,
                this.resourceParams,
                (Provider) this.taskScheduler,
                (Provider) this.instanceData,
                (Provider) this.apiSettings,
                this.actionExecutor,
                (Provider) this.requestFactory));
        // Wraps this component for the manager factories below; during construction it is only
        // stored, not called.
        this.selfComponent = (Provider) InstanceFactory.create((NotificationComponent) this);
        this.pushManager = DoubleCheck.provider(new NotifyPushManagerFactory(this.messageBus, (Provider) this.settings, this.startConfig, this.selfComponent, (Provider) this.taskScheduler));
        this.inAppManager = DoubleCheck.provider(new NotifyInAppManagerFactory(
                this.messageBus,
                this.actionExecutor,
                (Provider) this.requestFactory,
                (Provider) this.apiSettings,
                (Provider) this.taskScheduler,
                (Provider) this.appStateTracker,
                this.startConfig,
                (Provider) this.settings,
                this.selfComponent));
        // The banner manager provider is built inline and held only by the notify manager factory,
        // so no field or inject method can reach it.
        this.notifyManager = DoubleCheck.provider(new NotifyManagerImplFactory(
                this.pushManager,
                this.inAppManager,
                DoubleCheck.provider(new NotifyBannerManagerFactory(
                        this.messageBus,
                        this.actionExecutor,
                        (Provider) this.requestFactory,
                        (Provider) this.apiSettings,
                        (Provider) this.taskScheduler,
                        this.startConfig,
                        (Provider) this.settings,
                        this.selfComponent))));
        // Scoped, so inject(InAppStateFactory), inject(PushStateFactory) and
        // inject(BannerNotifyLogic) all share the instance it yields.
        this.downloadManager = DoubleCheck.provider(new NotifyDownloadManagerFactory(
                this.actionExecutor,
                (Provider) this.requestFactory,
                this.messageBus,
                (Provider) this.storageAccess,
                this.apiManager,
                this.context,
                (Provider) this.taskScheduler));
        this.connectivityTracker = DoubleCheck.provider(new ActivityTrackerFactory(this.context));
        // Arguments follow NotificationApiFactory's constructor order, not its field order. The
        // component callbacks listener is scoped inline, while the install referrer factory is
        // left unscoped.
        NotificationApiFactory notificationApiFactory = new NotificationApiFactory(
                this.messageBus,
                this.apiManager,
                this.startConfig,
                (Provider) this.instanceData,
                (Provider) this.appStateTracker,
                this.actionExecutor,
                (Provider) this.taskScheduler,
                (Provider) this.apiSettings,
                this.gcmRegistrar,
                (Provider) this.eventStorage,
                (Provider) this.gcmHandler,
                this.networkManager,
                (Provider) this.notifyManager,
                (Provider) this.downloadManager,
                this.connectivityTracker,
                DoubleCheck.provider(ComponentCallbacksListenerFactory.create(this.messageBus, this.context, (Provider) this.taskScheduler)),
                new InstallReferrerComponentFactory(this.context, (Provider) this.apiSettings, (Provider) this.taskScheduler));
        // Scoped, so NotificationApiFactory.get() runs at most once per component and get() always
        // returns that one instance.
        this.notificationApi = DoubleCheck.provider(notificationApiFactory);
        // Raw Provider over a single shared factory instance, scoped here so the channel settings
        // object is built once per component.
        Provider notifyChannelSettings = DoubleCheck.provider(NotifyChannelSettingsFactory.SingletonHolder.INSTANCE);
        // This is built last and read only by inject(PushStateFactory), through a Lazy.
        this.notificationBarManager = DoubleCheck.provider((Provider) NotificationBarManagerImpl_Factory.create(this.context, this.messageBus, this.apiManager, notifyChannelSettings));
    }

    /**
     * Each adapter below has the same shape: it keeps the parent ApiComponent and, on every get(),
     * calls one accessor on it without caching. A null result throws NullPointerException with the
     * shown message.
     */
    public static class MessageBusProvider implements Provider<MessageBus> {
        public final ApiComponent component;

        public MessageBusProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public MessageBus get() {
            return (MessageBus) Preconditions.checkNotNull(this.component.getBus(), "Cannot return null from a non-@Nullable component method");
        }
    }

    public static class ApiManagerProvider implements Provider<ApiManager> {
        public final ApiComponent component;

        public ApiManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public ApiManager get() {
            return (ApiManager) Preconditions.checkNotNull(this.component.get(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Given to CoreLogicFactory, which wraps it in a Lazy, so the parent is first asked for the
     * generator when that Lazy is first read.
     */
    public static class SessionIdProvider implements Provider<SessionIdGenerator> {
        public final ApiComponent component;

        public SessionIdProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public SessionIdGenerator get() {
            return (SessionIdGenerator) Preconditions.checkNotNull(this.component.getSessionIdGenerator(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Read through a Lazy in inject(PushStateFactory); the api settings and event manager
     * factories receive the provider itself.
     */
    public static class AlarmManagerProvider implements Provider<AlarmManager> {
        public final ApiComponent component;

        public AlarmManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public AlarmManager get() {
            return (AlarmManager) Preconditions.checkNotNull(this.component.getAlarmManager(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * The lock manager goes to the gcm registrar, action executor and event manager factories.
     */
    public static class LockManagerProvider implements Provider<LockManager> {
        public final ApiComponent component;

        public LockManagerProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public LockManager get() {
            return (LockManager) Preconditions.checkNotNull(this.component.getLock(), "Cannot return null from a non-@Nullable component method");
        }
    }

    public static class LocationProviderProvider implements Provider<LocationProvider> {
        public final ApiComponent component;

        public LocationProviderProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public LocationProvider get() {
            return (LocationProvider) Preconditions.checkNotNull(this.component.getLocation(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Consumed by the request factory and, through a Lazy, by inject(NotifyApi).
     */
    public static class SimCardReaderProvider implements Provider<SimCardReader> {
        public final ApiComponent component;

        public SimCardReaderProvider(ApiComponent apiComponent) {
            this.component = apiComponent;
        }

        public SimCardReader get() {
            return (SimCardReader) Preconditions.checkNotNull(this.component.getSimCardReader(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
