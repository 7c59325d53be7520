/*
 * Wires a Dagger object graph for the notification module on top of a parent ApiComponent and an
 * ApplicationModule. The constructor runs initialize once, which builds every provider in
 * dependency order. Most providers are wrapped in DoubleCheck.provider, so each yields one shared
 * instance per component, built on its first get(). Services owned by the parent (message bus, API
 * manager, alarms, locks, location, SIM reader, session ids) reach the graph through small nested
 * Provider adapters that query the ApiComponent on every get(). Cycles among the event manager,
 * action executor, request factory and app state tracker are closed with DelegateFactory objects.
 * The public methods either hand out the shared notification API or fill the fields of an existing
 * object through member injectors.
 */
package ru.pelraro.lanrabex.api;

import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.instance.RequestFactoryImpl;
import ru.pelraro.lanrabex.instance.RequestFactoryImpl_Factory;
import ru.pelraro.lanrabex.message.GcmPushHandler;
import ru.pelraro.lanrabex.message.GcmPushHandlerFactory;
import ru.pelraro.lanrabex.logic.NotifyPushManager;
import ru.pelraro.lanrabex.logic.PushManagerFactory;
import ru.pelraro.lanrabex.factory.HandlerFactory;
import ru.pelraro.lanrabex.factory.NotificationManager;
import ru.pelraro.lanrabex.factory.NotifyInAppManager;
import ru.pelraro.lanrabex.push.factory.NotifyInAppManagerFactory;
import ru.pelraro.lanrabex.logic.factory.InAppLogicStateFactory;
import ru.pelraro.lanrabex.logic.factory.InAppLogicStateFactoryMembersInjector;
import ru.pelraro.lanrabex.storage.DataStoreFactory;
import ru.pelraro.lanrabex.storage.DataStoreImpl;
import ru.pelraro.lanrabex.storage.NotifyInstanceData;
import ru.pelraro.lanrabex.storage.NotifyInstanceDataFactory;
import ru.pelraro.lanrabex.storage.NotifyLogic;
import ru.pelraro.lanrabex.storage.NotifyServiceMembersInjector;
import ru.pelraro.lanrabex.storage.NotifySettings;
import ru.pelraro.lanrabex.storage.NotifySettingsFactory;
import ru.pelraro.lanrabex.storage.content.ContentStorage;
import ru.pelraro.lanrabex.storage.content.ContentStorageFactory;
import ru.pelraro.lanrabex.storage.content.ContentStorageImpl;
import ru.pelraro.lanrabex.storage.eventsdb.DbEventStorage;
import ru.pelraro.lanrabex.storage.eventsdb.EventDbHelperFactory;
import ru.pelraro.lanrabex.storage.eventsdb.EventsStorageFactory;
import ru.pelraro.lanrabex.storage.state.NotificationStateStore;
import ru.pelraro.lanrabex.storage.state.NotificationStateStoreMembersInjector;
import ru.pelraro.lanrabex.utils.ChannelSettingsFactory;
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
import ru.pelraro.notify.core.api.NetworkManagerImpl_Factory;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.gcm.GcmRegistrarImpl_Factory;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.ActionExecutorImpl_Factory;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManagerImpl_Factory;
import ru.pelraro.notify.core.ui.notifications.NotificationChannelSettings;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotificationComponentImpl
  implements NotificationComponent
{
  /**
   * Kept only for the inject methods, which read the context from it. It is assigned near the end
   * of initialize, after the factories have already received the module from the builder.
   */
  private ApplicationModule applicationModule;
  private Provider<SettingsPluginImpl> eventHandlerProvider;
  private Provider<DbEventStorage> eventsDbProvider;
  /**
   * Parent component. The inject methods ask it for the message bus and API manager directly on
   * each call, not through a cached provider.
   */
  private ApiComponent apiComponent;
  private Provider<EventManagerImpl> eventManagerProvider;
  /**
   * Holds AppStateTracker instances, which the inject methods hand out as AppSessionProvider. It
   * starts as a DelegateFactory and is replaced by the real singleton provider near the end of
   * initialize.
   */
  private Provider<AppStateTracker> listenerRegistryProvider;
  private Provider<GcmPushHandler> statsProvider;
  private Provider<NotificationManager> messageSenderProvider;
  private Provider<NotifyInAppManager> messageHandlerProvider;
  private Provider<NotifyPushManager> busProvider;
  private Provider<ContentStorageImpl> storageBridgeProvider;
  private Provider<NotifyApiImpl> notificationApiProvider;
  private MessageBusProvider messageBusProvider;
  private ApiManagerProvider apiManagerProvider;
  private ApplicationModule_ProvideStartConfigFactory startConfigFactory;
  private ApplicationModule_ProvideContextFactory contextFactory;
  private Provider<NotifySettings> keyValueStorageProvider;
  private Provider<NotifyInstanceData> instanceDataProvider;
  private SessionIdGeneratorProvider sessionIdGeneratorProvider;
  private AlarmManagerProvider alarmManagerProvider;
  private ApplicationModule_ProvideNotifyPolicyConfigFactory notifyPolicyConfigFactory;
  private ApplicationModule_ProvideSocketFactoryProviderFactory socketFactoryProviderFactory;
  private NetworkManagerImpl_Factory networkManagerFactory;
  private Provider<NetworkManager> networkManagerProvider;
  private LockManagerProvider lockManagerProvider;
  private Provider<ResourceParams> preferencesProvider;
  private LocationProviderSource locationProviderSource;
  private GcmRegistrarImpl_Factory gcmRegistrarFactory;
  private Provider<GcmRegistrar> gcmRegistrarProvider;
  private Provider<ActionExecutor> actionExecutorProvider;
  /**
   * Supplies the RequestFactoryImpl wherever a RequestFactory is injected. Like the event manager
   * and action executor fields, it first holds a DelegateFactory and is reassigned once its real
   * provider exists.
   */
  private Provider<RequestFactoryImpl> notifyListenerProvider;
  private Provider<DataStoreImpl> storageProvider;
  private SimCardReaderProvider simCardReaderProvider;
  private ActionExecutorImpl_Factory actionExecutorFactory;
  private EventDbHelperFactory sqliteHelperFactory;
  private Provider<SQLiteOpenHelper> sqliteOpenHelperProvider;
  private ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory uncaughtExceptionHandlerFactory;
  /**
   * Supplies this component itself, so objects built by HandlerFactory and
   * NotifyInAppManagerFactory receive it.
   */
  private Provider<NotificationComponent> componentProvider;
  private Provider<NotificationChannelSettings> channelSettingsProvider;
  private NotificationBarManagerImpl_Factory notificationBarManagerFactory;
  private Provider<NotificationBarManager> notificationBarManagerProvider;
  
  /**
   * Construction does nothing but build the provider graph; once it returns, every field is set
   * and the public methods may be called.
   */
  private NotificationComponentImpl(Builder paramBuilder)
  {
    initialize(paramBuilder);
  }
  
  /**
   * Package-visible constructor; the byte argument is ignored and only gives this constructor a
   * different signature from the private one.
   */
  NotificationComponentImpl(Builder paramBuilder, byte unused)
  {
    this(paramBuilder);
  }
  
  /**
   * Returns the component's single NotifyApiImpl, cast to its NotificationApi interface. The first
   * call builds it through ManagerFactory, and later calls get the same instance from the
   * DoubleCheck wrapper.
   */
  @Override
  public final NotificationApi getNotificationApi()
  {
    return (NotificationApi)notificationApiProvider.get();
  }
  
  /**
   * Fills a NotifyLogic's fields. Values behind DoubleCheck.lazy are not built until the target
   * first calls get() on the Lazy. The context, action executor, request factory and app state
   * tracker are fetched now, so calling this creates those singletons if they do not exist yet.
   * The bus and API manager come straight from the parent; if the parent returns null,
   * Preconditions.checkNotNull throws NullPointerException with the given message.
   */
  @Override
  public final void inject(NotifyLogic paramNotifyLogic)
  {
    NotifyServiceMembersInjector.setContext(paramNotifyLogic, ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule));
    NotifyServiceMembersInjector.setNotifyApiLazy(paramNotifyLogic, DoubleCheck.lazy(eventHandlerProvider));
    NotifyServiceMembersInjector.setNotificationBarManagerLazy(paramNotifyLogic, DoubleCheck.lazy(notificationBarManagerProvider));
    NotifyServiceMembersInjector.setEventManagerLazy(paramNotifyLogic, DoubleCheck.lazy(eventManagerProvider));
    NotifyServiceMembersInjector.setMessageBus(paramNotifyLogic, (MessageBus)Preconditions.checkNotNull(apiComponent.getBus(), "Cannot return null from a non-@Nullable component method"));
    NotifyServiceMembersInjector.setActionExecutor(paramNotifyLogic, (ActionExecutor)actionExecutorProvider.get());
    NotifyServiceMembersInjector.setCoreComponent(paramNotifyLogic, (RequestFactory)notifyListenerProvider.get());
    NotifyServiceMembersInjector.setApiManager(paramNotifyLogic, (ApiManager)Preconditions.checkNotNull(apiComponent.get(), "Cannot return null from a non-@Nullable component method"));
    NotifyServiceMembersInjector.setApiHelper(paramNotifyLogic, (AppSessionProvider)listenerRegistryProvider.get());
    NotifyServiceMembersInjector.setAlarmManagerLazy(paramNotifyLogic, DoubleCheck.lazy(alarmManagerProvider));
  }
  
  /**
   * Same pattern for InAppLogicStateFactory, with two differences. The message bus arrives lazily
   * through messageBusProvider instead of directly from the parent. The content storage, action
   * executor and request factory are resolved immediately.
   */
  @Override
  public final void inject(InAppLogicStateFactory paramInAppLogicStateFactory)
  {
    InAppLogicStateFactoryMembersInjector.injectMessageBus(paramInAppLogicStateFactory, DoubleCheck.lazy(messageBusProvider));
    InAppLogicStateFactoryMembersInjector.injectApiManager(paramInAppLogicStateFactory, (ApiManager)Preconditions.checkNotNull(apiComponent.get(), "Cannot return null from a non-@Nullable component method"));
    InAppLogicStateFactoryMembersInjector.injectEventManager(paramInAppLogicStateFactory, DoubleCheck.lazy(eventManagerProvider));
    // The app state tracker is passed as a Lazy here, unlike the eager lookup in
    // inject(NotifyLogic).
    InAppLogicStateFactoryMembersInjector.injectSessionHolder(paramInAppLogicStateFactory, DoubleCheck.lazy(listenerRegistryProvider));
    InAppLogicStateFactoryMembersInjector.injectInAppStorage(paramInAppLogicStateFactory, (ContentStorage)storageBridgeProvider.get());
    InAppLogicStateFactoryMembersInjector.injectInAppSettings(paramInAppLogicStateFactory, DoubleCheck.lazy(eventHandlerProvider));
    InAppLogicStateFactoryMembersInjector.injectContext(paramInAppLogicStateFactory, ApplicationModule_ProvideContextFactory.proxyProvideContext(applicationModule));
    InAppLogicStateFactoryMembersInjector.injectActionExecutor(paramInAppLogicStateFactory, (ActionExecutor)actionExecutorProvider.get());
    InAppLogicStateFactoryMembersInjector.injectDispatcher(paramInAppLogicStateFactory, (RequestFactory)notifyListenerProvider.get());
  }
  
  /**
   * Fills a NotificationStateStore. The action executor, request factory, API manager and message
   * bus are resolved at call time, while the data store, settings plugin and event manager arrive
   * as Lazy wrappers.
   */
  @Override
  public final void inject(NotificationStateStore paramNotificationStateStore)
  {
    NotificationStateStoreMembersInjector.injectContentStorage(paramNotificationStateStore, DoubleCheck.lazy(storageProvider));
    NotificationStateStoreMembersInjector.injectActionExecutor(paramNotificationStateStore, (ActionExecutor)actionExecutorProvider.get());
    NotificationStateStoreMembersInjector.injectSettings(paramNotificationStateStore, DoubleCheck.lazy(eventHandlerProvider));
    NotificationStateStoreMembersInjector.injectRequestFactory(paramNotificationStateStore, (RequestFactory)notifyListenerProvider.get());
    NotificationStateStoreMembersInjector.injectApiManager(paramNotificationStateStore, (ApiManager)Preconditions.checkNotNull(apiComponent.get(), "Cannot return null from a non-@Nullable component method"));
    NotificationStateStoreMembersInjector.injectEventManager(paramNotificationStateStore, DoubleCheck.lazy(eventManagerProvider));
    NotificationStateStoreMembersInjector.injectMessageBus(paramNotificationStateStore, (MessageBus)Preconditions.checkNotNull(apiComponent.getBus(), "Cannot return null from a non-@Nullable component method"));
  }
  
  /**
   * Order matters here: a factory keeps whatever provider object the field holds when it is
   * created. Every dependency must therefore exist first or, for cycles, be a DelegateFactory that
   * is later pointed at the real provider. Wrapping in DoubleCheck.provider builds nothing yet;
   * instances appear on the first get().
   */
  private void initialize(Builder paramBuilder)
  {
    // Adapters over the parent component. They hold the builder's ApiComponent and query it on
    // every get(), without caching.
    messageBusProvider = new MessageBusProvider(paramBuilder.apiComponent);
    apiManagerProvider = new ApiManagerProvider(paramBuilder.apiComponent);
    startConfigFactory = ApplicationModule_ProvideStartConfigFactory.create(paramBuilder.applicationModule);
    contextFactory = ApplicationModule_ProvideContextFactory.create(paramBuilder.applicationModule);
    // Settings storage is one per-component object, built from the API manager and the context.
    keyValueStorageProvider = DoubleCheck.provider(NotifySettingsFactory.create(apiManagerProvider, contextFactory));
    instanceDataProvider = DoubleCheck.provider(NotifyInstanceDataFactory.create(contextFactory, (Provider)keyValueStorageProvider));
    sessionIdGeneratorProvider = new SessionIdGeneratorProvider(paramBuilder.apiComponent);
    // Cyclic dependencies get a placeholder first; the real provider is delegated to once it exists
    listenerRegistryProvider = new DelegateFactory();
    alarmManagerProvider = new AlarmManagerProvider(paramBuilder.apiComponent);
    notifyPolicyConfigFactory = ApplicationModule_ProvideNotifyPolicyConfigFactory.create(paramBuilder.applicationModule);
    socketFactoryProviderFactory = ApplicationModule_ProvideSocketFactoryProviderFactory.create(paramBuilder.applicationModule);
    networkManagerFactory = NetworkManagerImpl_Factory.create(contextFactory, messageBusProvider, notifyPolicyConfigFactory, socketFactoryProviderFactory);
    // NetworkManagerImpl_Factory builds a new instance on each get(); the DoubleCheck wrapper
    // turns it into one shared NetworkManager.
    networkManagerProvider = DoubleCheck.provider((Provider)networkManagerFactory);
    lockManagerProvider = new LockManagerProvider(paramBuilder.apiComponent);
    preferencesProvider = DoubleCheck.provider(ResourceParamsFactory.create(contextFactory));
    locationProviderSource = new LocationProviderSource(paramBuilder.apiComponent);
    gcmRegistrarFactory = GcmRegistrarImpl_Factory.create(contextFactory, lockManagerProvider, apiManagerProvider, messageBusProvider, preferencesProvider, keyValueStorageProvider);
    gcmRegistrarProvider = DoubleCheck.provider((Provider)gcmRegistrarFactory);
    // The settings plugin built next needs the event manager, action executor and request factory.
    // None of these can be built yet, because they depend on the plugin directly or through each
    // other, so all three start as delegates.
    eventManagerProvider = new DelegateFactory();
    actionExecutorProvider = new DelegateFactory();
    notifyListenerProvider = new DelegateFactory();
    // Receives the three DelegateFactory objects, not the later singletons. It works only because
    // each delegate is set below; calling get() on a delegate before setDelegatedProvider throws
    // IllegalStateException.
    eventHandlerProvider = DoubleCheck.provider(PluginFactory.create(messageBusProvider, apiManagerProvider, (Provider)eventManagerProvider, (Provider)instanceDataProvider, alarmManagerProvider, actionExecutorProvider, (Provider)notifyListenerProvider, (Provider)keyValueStorageProvider, contextFactory, gcmRegistrarProvider));
    storageProvider = DoubleCheck.provider(DataStoreFactory.create((Provider)instanceDataProvider));
    simCardReaderProvider = new SimCardReaderProvider(paramBuilder.apiComponent);
    // Keep the delegate in a local before the field is overwritten, so the delegate already handed
    // to the settings plugin can be pointed at the new singleton provider.
    DelegateFactory notifyListenerDelegate = (DelegateFactory)notifyListenerProvider;
    // At this point eventManagerProvider is still a delegate, while eventHandlerProvider and
    // storageProvider are already real.
    notifyListenerProvider = DoubleCheck.provider(RequestFactoryImpl_Factory.create(preferencesProvider, (Provider)instanceDataProvider, locationProviderSource, gcmRegistrarProvider, (Provider)eventHandlerProvider, (Provider)eventManagerProvider, (Provider)storageProvider, simCardReaderProvider, networkManagerProvider, startConfigFactory));
    // From here on, both the old delegate and the field return the same RequestFactoryImpl
    // instance.
    notifyListenerDelegate.setDelegatedProvider(notifyListenerProvider);
    // Created after the request factory is set up, so it receives the real request-factory
    // singleton rather than the delegate.
    actionExecutorFactory = ActionExecutorImpl_Factory.create(apiManagerProvider, networkManagerProvider, keyValueStorageProvider, messageBusProvider, lockManagerProvider, notifyListenerProvider);
    DelegateFactory actionExecutorDelegate = (DelegateFactory)actionExecutorProvider;
    // Same swap for the action executor. The settings plugin, which received the delegate, is
    // served by this singleton once the next line runs.
    actionExecutorProvider = DoubleCheck.provider((Provider)actionExecutorFactory);
    actionExecutorDelegate.setDelegatedProvider(actionExecutorProvider);
    sqliteHelperFactory = EventDbHelperFactory.create(contextFactory);
    // One shared SQLiteOpenHelper for the events database.
    sqliteOpenHelperProvider = DoubleCheck.provider(sqliteHelperFactory);
    uncaughtExceptionHandlerFactory = ApplicationModule_ProvideThreadUncaughtExceptionHandlerFactory.create(paramBuilder.applicationModule);
    // The events store receives the real settings-plugin provider; the event manager that uses
    // this store is created just after.
    eventsDbProvider = DoubleCheck.provider(EventsStorageFactory.create(contextFactory, sqliteOpenHelperProvider, uncaughtExceptionHandlerFactory, startConfigFactory, messageBusProvider, (Provider)eventHandlerProvider));
    DelegateFactory eventManagerDelegate = (DelegateFactory)eventManagerProvider;
    // Event manager singleton, built via NotificationControllerFactory. It receives the app state
    // tracker while that is still a delegate, which closes the cycle, because the tracker below
    // needs the finished event manager provider.
    eventManagerProvider = DoubleCheck.provider(NotificationControllerFactory.create(messageBusProvider, apiManagerProvider, (Provider)listenerRegistryProvider, startConfigFactory, alarmManagerProvider, actionExecutorProvider, (Provider)keyValueStorageProvider, (Provider)eventsDbProvider, (Provider)eventHandlerProvider, (Provider)notifyListenerProvider, lockManagerProvider));
    eventManagerDelegate.setDelegatedProvider(eventManagerProvider);
    DelegateFactory listenerRegistryDelegate = (DelegateFactory)listenerRegistryProvider;
    // Last cycle: the tracker receives the real event manager provider, and the delegate set on
    // the next line lets the event manager resolve the tracker.
    listenerRegistryProvider = DoubleCheck.provider(AppStateTrackerFactory.create(apiManagerProvider, messageBusProvider, sessionIdGeneratorProvider, (Provider)eventManagerProvider));
    listenerRegistryDelegate.setDelegatedProvider(listenerRegistryProvider);
    // All four delegates have their targets by now, so the remaining factories receive final
    // providers.
    statsProvider = DoubleCheck.provider(GcmPushHandlerFactory.create(messageBusProvider, preferencesProvider, (Provider)eventManagerProvider, (Provider)instanceDataProvider, (Provider)eventHandlerProvider, actionExecutorProvider, (Provider)notifyListenerProvider));
    // InstanceFactory wraps this already-constructed component; its get() always returns this
    // object.
    componentProvider = InstanceFactory.create(this);
    messageSenderProvider = DoubleCheck.provider(HandlerFactory.create(messageBusProvider, (Provider)keyValueStorageProvider, startConfigFactory, componentProvider, (Provider)eventManagerProvider));
    messageHandlerProvider = DoubleCheck.provider(NotifyInAppManagerFactory.create(messageBusProvider, actionExecutorProvider, (Provider)notifyListenerProvider, (Provider)eventHandlerProvider, (Provider)eventManagerProvider, startConfigFactory, (Provider)keyValueStorageProvider, componentProvider));
    // The push manager combines the notification manager and in-app manager singletons created
    // just above.
    busProvider = DoubleCheck.provider(PushManagerFactory.create(messageSenderProvider, messageHandlerProvider));
    storageBridgeProvider = DoubleCheck.provider(ContentStorageFactory.create(actionExecutorProvider, (Provider)notifyListenerProvider, messageBusProvider, (Provider)storageProvider, apiManagerProvider));
    // The public API object depends on fourteen providers, so it is created last, once all of them
    // exist.
    notificationApiProvider = DoubleCheck.provider(ManagerFactory.create(messageBusProvider, apiManagerProvider, startConfigFactory, (Provider)instanceDataProvider, (Provider)listenerRegistryProvider, actionExecutorProvider, (Provider)eventManagerProvider, (Provider)eventHandlerProvider, gcmRegistrarProvider, (Provider)eventsDbProvider, (Provider)statsProvider, networkManagerProvider, (Provider)busProvider, (Provider)storageBridgeProvider));
    this.applicationModule = paramBuilder.applicationModule;
    // The DoubleCheck wrapper makes the channel settings one object per component.
    channelSettingsProvider = DoubleCheck.provider(ChannelSettingsFactory.getInstance());
    notificationBarManagerFactory = NotificationBarManagerImpl_Factory.create(contextFactory, messageBusProvider, apiManagerProvider, channelSettingsProvider);
    // Only inject(NotifyLogic) uses this notification bar manager, and only lazily.
    notificationBarManagerProvider = DoubleCheck.provider((Provider)notificationBarManagerFactory);
    // Stored last. The inject methods read this field directly, whereas the adapters above
    // captured the builder's reference earlier.
    apiComponent = paramBuilder.apiComponent;
  }
  
  /**
   * Adapter exposing the parent's alarm manager. get() asks the parent each time and throws
   * NullPointerException if it returns null.
   */
  static final class AlarmManagerProvider
    implements Provider<AlarmManager>
  {
    private final ApiComponent apiComponent;
    
    AlarmManagerProvider(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final AlarmManager get()
    {
      return (AlarmManager)Preconditions.checkNotNull(apiComponent.getAlarmManager(), "Cannot return null from a non-@Nullable component method");
    }
  }
  
  /**
   * Holds the two inputs that initialize reads. Both fields must be set before the component is
   * constructed, since initialize copies them. If apiComponent is null, each adapter and inject
   * method fails with NullPointerException on first use.
   */
  public static final class Builder
  {
    ApiComponent apiComponent;
    ApplicationModule applicationModule;
    
    private Builder() {}
    
    /**
     * Package-visible constructor; the byte argument is ignored.
     */
    Builder(byte unused)
    {
      this();
    }
  }
  
  /**
   * Adapter for the parent's location provider, passed only to the request-factory singleton.
   */
  static final class LocationProviderSource
    implements Provider<LocationProvider>
  {
    private final ApiComponent apiComponent;
    
    LocationProviderSource(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final LocationProvider get()
    {
      return (LocationProvider)Preconditions.checkNotNull(apiComponent.getLocation(), "Cannot return null from a non-@Nullable component method");
    }
  }
  
  /**
   * Adapter for the parent's lock manager, used by the GCM registrar, the action executor and the
   * event manager.
   */
  static final class LockManagerProvider
    implements Provider<LockManager>
  {
    private final ApiComponent apiComponent;
    
    LockManagerProvider(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final LockManager get()
    {
      return (LockManager)Preconditions.checkNotNull(apiComponent.getLock(), "Cannot return null from a non-@Nullable component method");
    }
  }
  
  /**
   * Adapter for the parent's message bus, shared by most factories. inject(NotifyLogic) and
   * inject(NotificationStateStore) bypass it and call apiComponent.getBus() themselves.
   */
  static final class MessageBusProvider
    implements Provider<MessageBus>
  {
    private final ApiComponent apiComponent;
    
    MessageBusProvider(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final MessageBus get()
    {
      return (MessageBus)Preconditions.checkNotNull(apiComponent.getBus(), "Cannot return null from a non-@Nullable component method");
    }
  }
  
  /**
   * Adapter for the parent's session id generator, used only by the app state tracker.
   */
  static final class SessionIdGeneratorProvider
    implements Provider<SessionIdGenerator>
  {
    private final ApiComponent apiComponent;
    
    SessionIdGeneratorProvider(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final SessionIdGenerator get()
    {
      return (SessionIdGenerator)Preconditions.checkNotNull(apiComponent.getSessionIdGenerator(), "Cannot return null from a non-@Nullable component method");
    }
  }
  
  /**
   * Adapter for the parent's SIM card reader; only the request factory receives it.
   */
  static final class SimCardReaderProvider
    implements Provider<SimCardReader>
  {
    private final ApiComponent apiComponent;
    
    SimCardReaderProvider(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final SimCardReader get()
    {
      return (SimCardReader)Preconditions.checkNotNull(apiComponent.getSimCardReader(), "Cannot return null from a non-@Nullable component method");
    }
  }
  
  /**
   * Adapter for the parent's ApiManager, obtained through ApiComponent.get(). There is no caching,
   * so each call reaches the parent.
   */
  static final class ApiManagerProvider
    implements Provider<ApiManager>
  {
    private final ApiComponent apiComponent;
    
    ApiManagerProvider(ApiComponent paramApiComponent)
    {
      apiComponent = paramApiComponent;
    }
    
    @Override
    public final ApiManager get()
    {
      return (ApiManager)Preconditions.checkNotNull(apiComponent.get(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
