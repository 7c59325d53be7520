/*
 * Builds and holds the notification subsystem's object graph from an ApplicationModule and an
 * outer ApiComponent. The constructor links every provider field in a fixed order and uses
 * DelegateFactory placeholders to close the dependency cycles among the event manager, app state
 * tracker, API settings, request factory and action executor. api() resolves the top-level
 * NotifyApiImpl. The three inject methods fill fields of logic and receiver objects, mixing eager
 * get() calls with DoubleCheck.lazy handles. Services owned by the outer component are reached
 * through small nested providers that call it on each get() and reject null results.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.gcm.NotifyGcmHandlerImpl;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandlerImplFactory;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.lanrabex.logic.BaseNotifyLogicInjector;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManagerFactory;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImpl;
import ru.pelraro.lanrabex.logic.managers.NotifyManagerImplFactory;
import ru.pelraro.lanrabex.logic.managers.NotifyPushManager;
import ru.pelraro.lanrabex.logic.managers.NotifyPushManagerFactory;
import ru.pelraro.lanrabex.logic.receivers.NotifyApiBroadcastReceiver;
import ru.pelraro.lanrabex.logic.receivers.NotifyApiBroadcastReceiverInjector;
import ru.pelraro.lanrabex.logic.receivers.NotifyAuthReceiver;
import ru.pelraro.lanrabex.logic.receivers.NotifyAuthReceiverInjector;
import ru.pelraro.lanrabex.requests.NotifyRequestFactoryImpl;
import ru.pelraro.lanrabex.requests.NotifyRequestFactoryImplFactory;
import ru.pelraro.lanrabex.storage.InstanceStorage;
import ru.pelraro.lanrabex.storage.InstanceStorageFactory;
import ru.pelraro.lanrabex.storage.NotifyInstanceDataImpl;
import ru.pelraro.lanrabex.storage.NotifyInstanceDataImplFactory;
import ru.pelraro.lanrabex.storage.NotifySettingsImpl;
import ru.pelraro.lanrabex.storage.NotifySettingsImplFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerImpl;
import ru.pelraro.lanrabex.storage.eventsdb.EventDbHelper;
import ru.pelraro.lanrabex.storage.eventsdb.EventDbHelperFactory;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorageFactory;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorageImpl;
import ru.pelraro.lanrabex.utils.InstallReferrerComponent;
import ru.pelraro.lanrabex.utils.InstallReferrerComponentFactory;
import ru.pelraro.lanrabex.utils.NotifyChannelSettingsFactory;
import ru.pelraro.lanrabex.utils.events.ActivityLifecycleTracker;
import ru.pelraro.lanrabex.utils.events.ActivityTrackerFactory;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideContextFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideNotifyPolicyConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideSocketFactoryProviderFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideStartConfigFactory;
import ru.pelraro.notify.core.api.ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerImpl;
import ru.pelraro.notify.core.api.NetworkManagerImpl_Factory;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.gcm.GcmRegistrarImpl;
import ru.pelraro.notify.core.gcm.GcmRegistrarImpl_Factory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.ActionExecutorImpl;
import ru.pelraro.notify.core.requests.ActionExecutorImpl_Factory;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManagerImpl;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManagerImpl_Factory;
import ru.pelraro.notify.core.ui.notifications.NotificationChannelSettings;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.SocketFactoryProvider;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Wires the lanrabex object graph by hand, Dagger style. The constructor only links providers; no
 * object is built until some get() runs, which first happens in api() or an inject method.
 * Providers wrapped in DoubleCheck.provider yield one shared instance per component, created once
 * even under concurrent calls. Unwrapped factories build a new object on every get().
 */
public final class NotifyApiComponentImpl implements NotifyApiComponent {

    /**
     * Outer component that supplies the bus, ApiManager, lock, alarm, location, SIM card reader
     * and session id generator; inject(NotifyApiBroadcastReceiver) also calls it directly.
     */
    private final ApiComponent apiComponent;
    /**
     * Kept so the inject methods can take the Context straight from the module without going
     * through contextProvider.
     */
    private final ApplicationModule appModule;
    private Provider<MessageBus> busProvider;
    private Provider<ApiManager> apiManagerProvider;
    private Provider<ApplicationModule.ApplicationStartConfig> startConfigProvider;
    private Provider<Context> contextProvider;
    private Provider<NotifySettingsImpl> settingsProvider;
    private Provider<NotifyInstanceDataImpl> instanceDataProvider;
    private Provider<SessionIdGenerator> sessionIdGeneratorProvider;
    /**
     * Starts as a DelegateFactory placeholder and gets its real delegate only after
     * eventManagerProvider's, because the tracker's factory takes the event manager and
     * NotifyApiFactory takes the tracker.
     */
    private Provider<AppStateTrackerImpl> appStateTrackerProvider;
    private Provider<AlarmManager> alarmManagerProvider;
    private Provider<ApplicationModule.NetworkPolicyConfig> policyConfigProvider;
    private Provider<SocketFactoryProvider> socketFactoryProvider;
    /**
     * Unscoped factory read only by networkManagerProvider; calling it directly would build a
     * second NetworkManagerImpl instead of the shared one.
     */
    private Provider<NetworkManagerImpl> networkManagerImplProvider;
    private Provider<NetworkManager> networkManagerProvider;
    private Provider<LockManager> lockManagerProvider;
    private Provider<NotifyResourceParams> resourceParamsProvider;
    private Provider<LocationProvider> locationProvider;
    private Provider<GcmRegistrarImpl> gcmRegistrarImplProvider;
    private Provider<GcmRegistrar> gcmRegistrarProvider;
    /**
     * Declared as EventManagerImpl and filled by NotifyApiFactory; it stays a placeholder until
     * near the end of the constructor.
     */
    private Provider<EventManagerImpl> eventManagerProvider;
    private Provider<ActionExecutor> actionExecutorProvider;
    private Provider<NotifyRequestFactoryImpl> requestFactoryProvider;
    private Provider<NotifyApiSettingsImpl> apiSettingsProvider;
    private Provider<InstanceStorage> instanceStorageProvider;
    private Provider<SimCardReader> simCardReaderProvider;
    private Provider<ActionExecutorImpl> actionExecutorImplProvider;
    private Provider<EventDbHelper> eventsDbHelperProvider;
    private Provider<SQLiteOpenHelper> sqliteHelperProvider;
    private Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider;
    private Provider<EventStorageImpl> eventStorageProvider;
    private Provider<NotifyGcmHandlerImpl> gcmHandlerProvider;
    /**
     * Returns this component itself, so the push and in-app managers can receive it as a
     * NotifyApiComponent.
     */
    private Provider<NotifyApiComponent> selfProvider;
    private Provider<NotifyPushManager> pushManagerProvider;
    private Provider<NotifyInAppManager> inAppManagerProvider;
    private Provider<NotifyManagerImpl> notifyManagerProvider;
    private Provider<NotifyDownloadManagerImpl> downloadManagerProvider;
    private Provider<ActivityLifecycleTracker> eventBusProvider;
    private Provider<ComponentCallbacksListener> apiEventsProvider;
    /**
     * Not wrapped in DoubleCheck, so each get() asks InstallReferrerComponentFactory again and
     * nothing is cached here.
     */
    private Provider<InstallReferrerComponent> referrerComponentProvider;
    private Provider<NotifyApiImpl> notificationApiProvider;
    private Provider<NotificationChannelSettings> channelSettingsProvider;
    private Provider<NotificationBarManagerImpl> barManagerImplProvider;
    private Provider<NotificationBarManager> barManagerProvider;

    /**
     * Only wires providers; no get() runs here, so nothing is built yet. Every DelegateFactory
     * must receive its delegate before this returns, because get() on one whose delegate was never
     * set throws IllegalStateException.
     */
    private NotifyApiComponentImpl(ApplicationModule applicationModule, ApiComponent apiComponent) {
        this.apiComponent = apiComponent;
        appModule = applicationModule;

        // Outer-component bridges add no caching: every get() calls apiComponent again.
        busProvider = new ComponentMessageBusProvider(apiComponent);
        apiManagerProvider = new ComponentApiManagerProvider(apiComponent);
        // Module factories without DoubleCheck: each get() calls the module method again.
        startConfigProvider = ApplicationModule_ProvideStartConfigFactory.create(applicationModule);
        contextProvider = ApplicationModule_ProvideContextFactory.create(applicationModule);
        // Settings are linked first because instance data, the GCM registrar, API settings and
        // several managers take settingsProvider.
        settingsProvider = DoubleCheck.provider(NotifySettingsImplFactory.create(apiManagerProvider, contextProvider));
        // The raw (Provider) casts here and below bypass generic type checks, so a provider
        // declared with one type argument can be passed where another is declared; a mismatched
        // pairing would surface only as a ClassCastException when a value is used.
        instanceDataProvider = DoubleCheck.provider(NotifyInstanceDataImplFactory.create(contextProvider, (Provider) settingsProvider));
        sessionIdGeneratorProvider = new ComponentSessionIdGeneratorProvider(apiComponent);
        // Circular dependencies: these delegates are set once their dependants exist
        appStateTrackerProvider = (Provider) new DelegateFactory();
        alarmManagerProvider = new ComponentAlarmManagerProvider(apiComponent);
        policyConfigProvider = ApplicationModule_ProvideNotifyPolicyConfigFactory.create(applicationModule);
        socketFactoryProvider = ApplicationModule_ProvideSocketFactoryProviderFactory.create(applicationModule);
        networkManagerImplProvider = NetworkManagerImpl_Factory.create(contextProvider, busProvider, policyConfigProvider, socketFactoryProvider);
        // Every consumer below receives this scoped wrapper, so they share one NetworkManagerImpl.
        networkManagerProvider = DoubleCheck.provider(networkManagerImplProvider);
        lockManagerProvider = new ComponentLockManagerProvider(apiComponent);
        resourceParamsProvider = DoubleCheck.provider(NotifyResourceParamsFactory.create(contextProvider));
        locationProvider = new ComponentLocationProvider(apiComponent);
        gcmRegistrarImplProvider = GcmRegistrarImpl_Factory.create(contextProvider, lockManagerProvider, apiManagerProvider, busProvider, (Provider) resourceParamsProvider, (Provider) settingsProvider);
        gcmRegistrarProvider = DoubleCheck.provider(gcmRegistrarImplProvider);
        // Three more placeholders, because API settings, the request factory and the event manager
        // each take at least one of the others before any of them exists.
        eventManagerProvider = (Provider) new DelegateFactory();
        actionExecutorProvider = (Provider) new DelegateFactory();
        requestFactoryProvider = (Provider) new DelegateFactory();
        // API settings accept the three unset placeholders; this works because linking only stores
        // providers and nothing calls get() yet.
        apiSettingsProvider = DoubleCheck.provider(NotifyApiSettingsFactory.create(busProvider, apiManagerProvider, (Provider) eventManagerProvider, (Provider) instanceDataProvider, alarmManagerProvider, actionExecutorProvider, (Provider) requestFactoryProvider, (Provider) settingsProvider, contextProvider, gcmRegistrarProvider));
        instanceStorageProvider = DoubleCheck.provider(InstanceStorageFactory.create((Provider) instanceDataProvider));
        simCardReaderProvider = new ComponentSimCardReaderProvider(apiComponent);
        // The request factory's delegate is set first of the three. It needs apiSettingsProvider,
        // which is already linked, and eventManagerProvider, which is still a placeholder.
        DelegateFactory.setDelegate(requestFactoryProvider, DoubleCheck.provider(NotifyRequestFactoryImplFactory.create(resourceParamsProvider, (Provider) instanceDataProvider, locationProvider, gcmRegistrarProvider, (Provider) apiSettingsProvider, (Provider) eventManagerProvider, (Provider) instanceStorageProvider, simCardReaderProvider, networkManagerProvider, startConfigProvider)));
        actionExecutorImplProvider = ActionExecutorImpl_Factory.create(apiManagerProvider, networkManagerProvider, (Provider) settingsProvider, busProvider, lockManagerProvider, (Provider) requestFactoryProvider);
        // The action executor's delegate wraps the unscoped impl factory in DoubleCheck, so every
        // user shares one ActionExecutorImpl.
        DelegateFactory.setDelegate(actionExecutorProvider, DoubleCheck.provider(actionExecutorImplProvider));
        eventsDbHelperProvider = EventDbHelperFactory.create(contextProvider);
        // Same pattern: one shared EventDbHelper, exposed as SQLiteOpenHelper to the event
        // storage.
        sqliteHelperProvider = DoubleCheck.provider(eventsDbHelperProvider);
        uncaughtHandlerProvider = ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory.create(applicationModule);
        // Event storage must be linked here, before the event manager's delegate, because
        // NotifyApiFactory receives eventStorageProvider.
        eventStorageProvider = DoubleCheck.provider(EventStorageFactory.create(contextProvider, sqliteHelperProvider, uncaughtHandlerProvider, startConfigProvider, busProvider, (Provider) apiSettingsProvider));
        // The event manager's delegate produces EventManagerImpl through NotifyApiFactory;
        // settingsProvider fills that factory's KeyValueStorage slot.
        DelegateFactory.setDelegate(eventManagerProvider, DoubleCheck.provider(NotifyApiFactory.create(busProvider, apiManagerProvider, (Provider) appStateTrackerProvider, startConfigProvider, alarmManagerProvider, actionExecutorProvider, (Provider) settingsProvider, (Provider) eventStorageProvider, (Provider) apiSettingsProvider, (Provider) requestFactoryProvider, lockManagerProvider)));
        // Last delegate of the cycle. NotifyApiFactory.get() calls appStateTrackerProvider.get()
        // eagerly, while the tracker's factory is given eventManagerProvider, so resolving either
        // one pulls in the other.
        DelegateFactory.setDelegate(appStateTrackerProvider, DoubleCheck.provider(AppStateTrackerFactory.create(apiManagerProvider, busProvider, sessionIdGeneratorProvider, (Provider) eventManagerProvider)));
        gcmHandlerProvider = DoubleCheck.provider(NotifyGcmHandlerImplFactory.create(busProvider, resourceParamsProvider, (Provider) eventManagerProvider, (Provider) instanceDataProvider, (Provider) apiSettingsProvider, actionExecutorProvider, (Provider) requestFactoryProvider));
        selfProvider = InstanceFactory.create(this);
        pushManagerProvider = DoubleCheck.provider(NotifyPushManagerFactory.create(busProvider, (Provider) settingsProvider, startConfigProvider, selfProvider, (Provider) eventManagerProvider));
        inAppManagerProvider = DoubleCheck.provider(NotifyInAppManagerFactory.create(busProvider, actionExecutorProvider, (Provider) requestFactoryProvider, (Provider) apiSettingsProvider, (Provider) eventManagerProvider, startConfigProvider, (Provider) settingsProvider, selfProvider));
        // Combines the two scoped managers above, so it shares their instances rather than
        // building new ones.
        notifyManagerProvider = DoubleCheck.provider(NotifyManagerImplFactory.create(pushManagerProvider, inAppManagerProvider));
        downloadManagerProvider = DoubleCheck.provider(NotifyDownloadManagerFactory.create(actionExecutorProvider, (Provider) requestFactoryProvider, busProvider, (Provider) instanceStorageProvider, apiManagerProvider, contextProvider, (Provider) eventManagerProvider));
        eventBusProvider = DoubleCheck.provider(ActivityTrackerFactory.create(contextProvider));
        apiEventsProvider = DoubleCheck.provider(ComponentCallbacksListenerFactory.create(busProvider, contextProvider, (Provider) eventManagerProvider));
        referrerComponentProvider = InstallReferrerComponentFactory.create(contextProvider, (Provider) apiSettingsProvider, (Provider) eventManagerProvider);
        // Top-level API object returned by api(), linked after all seventeen providers it takes.
        // Its dependencies are built on its first get() unless some earlier call already created
        // them.
        notificationApiProvider = DoubleCheck.provider(NotifyApiFactory2.create(busProvider, apiManagerProvider, startConfigProvider, (Provider) instanceDataProvider, (Provider) appStateTrackerProvider, actionExecutorProvider, (Provider) eventManagerProvider, (Provider) apiSettingsProvider, gcmRegistrarProvider, (Provider) eventStorageProvider, (Provider) gcmHandlerProvider, networkManagerProvider, (Provider) notifyManagerProvider, (Provider) downloadManagerProvider, eventBusProvider, apiEventsProvider, referrerComponentProvider));
        channelSettingsProvider = DoubleCheck.provider(NotifyChannelSettingsFactory.create());
        barManagerImplProvider = NotificationBarManagerImpl_Factory.create(contextProvider, busProvider, apiManagerProvider, channelSettingsProvider);
        // Read in this class only by inject(NotifyAuthReceiver), and there only lazily.
        barManagerProvider = DoubleCheck.provider(barManagerImplProvider);
    }

    @Override
    public final NotificationApi api() {
        // The first call builds the shared NotifyApiImpl; later calls return the same instance
        // held by DoubleCheck.
        return notificationApiProvider.get();
    }

    @Override
    public final void inject(BaseNotifyLogic baseNotifyLogic) {
        // Hands over lazy handles only, so nothing is built until the logic object first calls
        // get() on one; each handle then keeps that value.
        BaseNotifyLogicInjector.injectEventManager(baseNotifyLogic, DoubleCheck.lazy(eventManagerProvider));
        BaseNotifyLogicInjector.injectApiManager(baseNotifyLogic, DoubleCheck.lazy(apiManagerProvider));
        BaseNotifyLogicInjector.injectBus(baseNotifyLogic, DoubleCheck.lazy(busProvider));
    }

    @Override
    public final void inject(NotifyApiBroadcastReceiver notifyApiBroadcastReceiver) {
        // Mixes lazy handles with eager values. The download manager, action executor and request
        // factory are resolved during this call, so injecting can trigger their construction.
        NotifyApiBroadcastReceiverInjector.injectBus(notifyApiBroadcastReceiver, DoubleCheck.lazy(busProvider));
        // Takes ApiManager straight from the outer component, with the same non-null check
        // ComponentApiManagerProvider uses, instead of through a lazy handle.
        NotifyApiBroadcastReceiverInjector.injectApiManager(notifyApiBroadcastReceiver, (ApiManager) Preconditions.checkNotNull(apiComponent.get(), "Cannot return null from a non-@Nullable component method"));
        NotifyApiBroadcastReceiverInjector.injectEventManager(notifyApiBroadcastReceiver, DoubleCheck.lazy(eventManagerProvider));
        NotifyApiBroadcastReceiverInjector.injectAppStateTracker(notifyApiBroadcastReceiver, DoubleCheck.lazy(appStateTrackerProvider));
        // Resolved now, unlike the lazy handles around it; the first call builds the shared
        // download manager.
        NotifyApiBroadcastReceiverInjector.injectDownloadManager(notifyApiBroadcastReceiver, downloadManagerProvider.get());
        NotifyApiBroadcastReceiverInjector.injectApiSettings(notifyApiBroadcastReceiver, DoubleCheck.lazy(apiSettingsProvider));
        NotifyApiBroadcastReceiverInjector.injectContext(notifyApiBroadcastReceiver, ApplicationModule_ProvideContextFactory.provideContext(appModule));
        // Resolved now; this is the shared instance set as the delegate of actionExecutorProvider.
        NotifyApiBroadcastReceiverInjector.injectActionExecutor(notifyApiBroadcastReceiver, actionExecutorProvider.get());
        NotifyApiBroadcastReceiverInjector.injectRequestFactory(notifyApiBroadcastReceiver, requestFactoryProvider.get());
        NotifyApiBroadcastReceiverInjector.injectNetworkManager(notifyApiBroadcastReceiver, DoubleCheck.lazy(networkManagerProvider));
    }

    @Override
    public final void inject(NotifyAuthReceiver notifyAuthReceiver) {
        // Like the broadcast receiver inject, except that the app state tracker is resolved
        // eagerly here and the notification bar manager is also supplied.
        NotifyAuthReceiverInjector.injectBus(notifyAuthReceiver, DoubleCheck.lazy(busProvider));
        NotifyAuthReceiverInjector.injectApiSettings(notifyAuthReceiver, DoubleCheck.lazy(apiSettingsProvider));
        NotifyAuthReceiverInjector.injectEventManager(notifyAuthReceiver, DoubleCheck.lazy(eventManagerProvider));
        NotifyAuthReceiverInjector.injectBarManager(notifyAuthReceiver, DoubleCheck.lazy(barManagerProvider));
        NotifyAuthReceiverInjector.injectDownloadManager(notifyAuthReceiver, downloadManagerProvider.get());
        NotifyAuthReceiverInjector.injectAlarmManager(notifyAuthReceiver, DoubleCheck.lazy(alarmManagerProvider));
        // The double cast through Object turns the AppStateTrackerImpl returned by the provider
        // into the AppStateTracker parameter type without a compile-time check.
        NotifyAuthReceiverInjector.injectAppStateTracker(notifyAuthReceiver, (AppStateTracker) (Object) appStateTrackerProvider.get());
        NotifyAuthReceiverInjector.injectContext(notifyAuthReceiver, ApplicationModule_ProvideContextFactory.provideContext(appModule));
        // Same double cast for the shared action executor.
        NotifyAuthReceiverInjector.injectActionExecutor(notifyAuthReceiver, (ActionExecutor) (Object) actionExecutorProvider.get());
        NotifyAuthReceiverInjector.injectRequestFactory(notifyAuthReceiver, requestFactoryProvider.get());
        NotifyAuthReceiverInjector.injectNetworkManager(notifyAuthReceiver, DoubleCheck.lazy(networkManagerProvider));
    }

    /**
     * Ignores its byte argument and delegates to the private constructor.
     */
    NotifyApiComponentImpl(ApplicationModule applicationModule, ApiComponent apiComponent, byte b) {
        this(applicationModule, apiComponent);
    }

    /**
     * Bridges the outer component's SIM card reader. Each get() asks apiComponent again and throws
     * NullPointerException with the quoted message if the result is null.
     */
    static final class ComponentSimCardReaderProvider implements Provider<SimCardReader> {
        private final ApiComponent apiComponent;

        ComponentSimCardReaderProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final SimCardReader get() {
            return (SimCardReader) Preconditions.checkNotNull(apiComponent.getSimCardReader(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same bridge for getLocation(); only the request factory receives it.
     */
    static final class ComponentLocationProvider implements Provider<LocationProvider> {
        private final ApiComponent apiComponent;

        ComponentLocationProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final LocationProvider get() {
            return (LocationProvider) Preconditions.checkNotNull(apiComponent.getLocation(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same bridge for getLock(); the GCM registrar, action executor and event manager factories
     * receive it.
     */
    static final class ComponentLockManagerProvider implements Provider<LockManager> {
        private final ApiComponent apiComponent;

        ComponentLockManagerProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final LockManager get() {
            return (LockManager) Preconditions.checkNotNull(apiComponent.getLock(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same bridge for getAlarmManager(); used by API settings, the event manager and, lazily, the
     * auth receiver.
     */
    static final class ComponentAlarmManagerProvider implements Provider<AlarmManager> {
        private final ApiComponent apiComponent;

        ComponentAlarmManagerProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final AlarmManager get() {
            return (AlarmManager) Preconditions.checkNotNull(apiComponent.getAlarmManager(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same bridge for getSessionIdGenerator(); only the app state tracker's factory receives it.
     */
    static final class ComponentSessionIdGeneratorProvider implements Provider<SessionIdGenerator> {
        private final ApiComponent apiComponent;

        ComponentSessionIdGeneratorProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final SessionIdGenerator get() {
            return (SessionIdGenerator) Preconditions.checkNotNull(apiComponent.getSessionIdGenerator(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Bridges apiComponent.get(), the outer ApiManager, which many factories in the constructor
     * receive.
     */
    static final class ComponentApiManagerProvider implements Provider<ApiManager> {
        private final ApiComponent apiComponent;

        ComponentApiManagerProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final ApiManager get() {
            return (ApiManager) Preconditions.checkNotNull(apiComponent.get(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Same bridge for getBus(), the MessageBus that most providers in the constructor receive.
     */
    static final class ComponentMessageBusProvider implements Provider<MessageBus> {
        private final ApiComponent apiComponent;

        ComponentMessageBusProvider(ApiComponent apiComponent) {
            this.apiComponent = apiComponent;
        }

        @Override
        public final MessageBus get() {
            return (MessageBus) Preconditions.checkNotNull(apiComponent.getBus(), "Cannot return null from a non-@Nullable component method");
        }
    }

    /**
     * Holds, in package-visible fields, the same two inputs that the component constructor takes.
     */
    public static final class Builder {
        ApplicationModule applicationModule;
        ApiComponent apiComponent;

        private Builder() {
        }

        /**
         * Ignores its byte argument and delegates to the private constructor.
         */
        Builder(byte b) {
            this();
        }
    }
}
