/*
 * Fills the dependency fields of a NotifyLogic from ten providers kept at construction.
 * injectMembers resolves six dependencies right away and wraps the other four in memoizing Lazy
 * handles that call their provider only on first use. The static setters each write one field from
 * an already-built value or Lazy, for callers that set fields one by one. The fields are assigned
 * directly, so NotifyLogic, which sits in this package, must keep them non-private.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class NotifyServiceMembersInjector implements MembersInjector<NotifyLogic> {

    /**
     * Providers are held rather than their values, so every injectMembers call asks them again;
     * whether targets share instances is decided by each provider's scoping.
     */
    private Provider<Context> contextProvider;
    private Provider<SettingsPlugin> notifyApiProvider;
    private Provider<NotificationBarManager> notificationBarManagerProvider;
    private Provider<EventManager> eventManagerProvider;
    private Provider<MessageBus> messageBusProvider;
    private Provider<ActionExecutor> actionExecutorProvider;
    private Provider<RequestFactory> coreComponentProvider;
    private Provider<ApiManager> apiManagerProvider;
    private Provider<AppSessionProvider> apiHelperProvider;
    private Provider<AlarmManager> alarmManagerProvider;

    /**
     * Arguments are stored as given with no null check, so a null provider only shows up as an
     * exception when injectMembers uses it.
     */
    public NotifyServiceMembersInjector(Provider<Context> contextProvider,
            Provider<SettingsPlugin> notifyApiProvider,
            Provider<NotificationBarManager> notificationBarManagerProvider,
            Provider<EventManager> eventManagerProvider,
            Provider<MessageBus> messageBusProvider,
            Provider<ActionExecutor> actionExecutorProvider,
            Provider<RequestFactory> coreComponentProvider,
            Provider<ApiManager> apiManagerProvider,
            Provider<AppSessionProvider> apiHelperProvider,
            Provider<AlarmManager> alarmManagerProvider) {
        this.contextProvider = contextProvider;
        this.notifyApiProvider = notifyApiProvider;
        this.notificationBarManagerProvider = notificationBarManagerProvider;
        this.eventManagerProvider = eventManagerProvider;
        this.messageBusProvider = messageBusProvider;
        this.actionExecutorProvider = actionExecutorProvider;
        this.coreComponentProvider = coreComponentProvider;
        this.apiManagerProvider = apiManagerProvider;
        this.apiHelperProvider = apiHelperProvider;
        this.alarmManagerProvider = alarmManagerProvider;
    }

    /**
     * Takes a finished value instead of a provider, so nothing is resolved here.
     */
    public static void setContext(NotifyLogic notifyLogic, Context context) {
        notifyLogic.context = context;
    }

    /**
     * The Lazy is stored unchanged, so a caller wanting one cached instance must pass a memoizing
     * Lazy.
     */
    public static void setNotifyApiLazy(NotifyLogic notifyLogic, Lazy<SettingsPlugin> lazy) {
        notifyLogic.featureConfig = lazy;
    }

    public static void setNotificationBarManagerLazy(NotifyLogic notifyLogic, Lazy<NotificationBarManager> lazy) {
        notifyLogic.notificationBarManager = lazy;
    }

    /**
     * Takes a Lazy, not a Provider, and stores it in the eventManager field.
     */
    public static void setEventManagerLazy(NotifyLogic notifyLogic, Lazy<EventManager> eventManagerProvider) {
        notifyLogic.eventManager = eventManagerProvider;
    }

    public static void setMessageBus(NotifyLogic notifyLogic, MessageBus messageBus) {
        notifyLogic.messageBus = messageBus;
    }

    public static void setActionExecutor(NotifyLogic notifyLogic, ActionExecutor actionExecutor) {
        notifyLogic.actionExecutor = actionExecutor;
    }

    /**
     * Writes requestFactory, the same field injectMembers fills from coreComponentProvider.
     */
    public static void setCoreComponent(NotifyLogic notifyLogic, RequestFactory requestFactory) {
        notifyLogic.requestFactory = requestFactory;
    }

    public static void setApiManager(NotifyLogic notifyLogic, ApiManager apiManager) {
        notifyLogic.apiManager = apiManager;
    }

    /**
     * Writes appStateProvider, the same field injectMembers fills from apiHelperProvider.
     */
    public static void setApiHelper(NotifyLogic notifyLogic, AppSessionProvider appSessionProvider) {
        notifyLogic.appStateProvider = appSessionProvider;
    }

    public static void setAlarmManagerLazy(NotifyLogic notifyLogic, Lazy<AlarmManager> lazy) {
        notifyLogic.alarmManager = lazy;
    }

    /**
     * Every call reads the providers afresh: direct fields get the provider's current value and
     * lazy fields get new DoubleCheck handles, so injecting the same target twice replaces earlier
     * handles and any instance they had cached.
     */
    public final void injectMembers(NotifyLogic notifyLogic) {
        notifyLogic.context = this.contextProvider.get();
        // DoubleCheck.lazy delays the provider call until the first get, then returns that same
        // instance to later callers of this handle, with thread-safe initialization.
        notifyLogic.featureConfig = DoubleCheck.lazy(this.notifyApiProvider);
        notifyLogic.notificationBarManager = DoubleCheck.lazy(this.notificationBarManagerProvider);
        notifyLogic.eventManager = DoubleCheck.lazy(this.eventManagerProvider);
        notifyLogic.messageBus = this.messageBusProvider.get();
        notifyLogic.actionExecutor = this.actionExecutorProvider.get();
        notifyLogic.requestFactory = this.coreComponentProvider.get();
        notifyLogic.apiManager = this.apiManagerProvider.get();
        notifyLogic.appStateProvider = this.apiHelperProvider.get();
        notifyLogic.alarmManager = DoubleCheck.lazy(this.alarmManagerProvider);
    }
}
