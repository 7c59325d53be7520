/*
 * Supplies NotificationApiImpl instances to Dagger from fourteen providers held in fields. Each
 * get() call builds a new NotificationApiImpl. The message bus, API manager and start config are
 * resolved on the spot. The other eleven dependencies are handed over as DoubleCheck.lazy
 * wrappers, which call their provider only when first asked and then keep that value. The private
 * constructor leaves create as the only way to obtain a factory.
 */
package ru.pelraro.lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.logic.NotifyPlugin;
import ru.pelraro.lanrabex.message.PushPlugin;
import ru.pelraro.lanrabex.storage.content.ContentStorage;
import ru.pelraro.lanrabex.storage.eventsdb.EventsStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class ManagerFactory implements Factory<NotificationApiImpl> {
	/**
	 * Providers are stored unresolved, and nothing is fetched from them until get() runs.
	 */
	private final Provider<MessageBus> messageBus;
	private final Provider<ApiManager> apiManager;
	private final Provider<ApplicationModule.ApplicationStartConfig> startConfig;
	private final Provider<InstanceData> instanceData;
	private final Provider<AppSessionProvider> logicProvider;
	private final Provider<ActionExecutor> actionExecutor;
	private final Provider<EventManager> eventManager;
	private final Provider<SettingsPlugin> settings;
	private final Provider<GcmRegistrar> gcmRegistrar;
	private final Provider<EventsStorage> eventStorage;
	private final Provider<PushPlugin> config;
	private final Provider<NetworkManager> networkManager;
	private final Provider<NotifyPlugin> notifyPlugin;
	private final Provider<ContentStorage> storage;

	/**
	 * Only stores the providers, and its argument order matches create and the field list.
	 */
	private ManagerFactory(final Provider<MessageBus> messageBus, final Provider<ApiManager> apiManager, final Provider<ApplicationModule.ApplicationStartConfig> startConfig, final Provider<InstanceData> instanceData, final Provider<AppSessionProvider> logicProvider, final Provider<ActionExecutor> actionExecutor, final Provider<EventManager> eventManager, final Provider<SettingsPlugin> settings, final Provider<GcmRegistrar> gcmRegistrar, final Provider<EventsStorage> eventStorage, final Provider<PushPlugin> config, final Provider<NetworkManager> networkManager, final Provider<NotifyPlugin> notifyPlugin, final Provider<ContentStorage> storage) {
		this.messageBus = messageBus;
		this.apiManager = apiManager;
		this.startConfig = startConfig;
		this.instanceData = instanceData;
		this.logicProvider = logicProvider;
		this.actionExecutor = actionExecutor;
		this.eventManager = eventManager;
		this.settings = settings;
		this.gcmRegistrar = gcmRegistrar;
		this.eventStorage = eventStorage;
		this.config = config;
		this.networkManager = networkManager;
		this.notifyPlugin = notifyPlugin;
		this.storage = storage;
	}

	/**
	 * Each get() makes fresh Lazy wrappers, so two NotificationApiImpl objects from this factory
	 * do not share cached lazy values unless the provider itself returns a shared object.
	 */
	@Override
	public final NotificationApiImpl get() {
		// Arguments are positional and must follow the NotificationApiImpl constructor's parameter
		// order. If, for example, the instanceData provider throws, the error does not surface
		// here but on the first use of its Lazy inside NotificationApiImpl, whereas a failing
		// messageBus, apiManager or startConfig provider stops construction at once.
		return new NotificationApiImpl(
				this.messageBus.get(),
				this.apiManager.get(),
				this.startConfig.get(),
				DoubleCheck.lazy(this.instanceData),
				DoubleCheck.lazy(this.logicProvider),
				DoubleCheck.lazy(this.actionExecutor),
				DoubleCheck.lazy(this.eventManager),
				DoubleCheck.lazy(this.settings),
				DoubleCheck.lazy(this.gcmRegistrar),
				DoubleCheck.lazy(this.eventStorage),
				DoubleCheck.lazy(this.config),
				DoubleCheck.lazy(this.networkManager),
				DoubleCheck.lazy(this.notifyPlugin),
				DoubleCheck.lazy(this.storage)
		);
	}

	/**
	 * Entry point used by the component, which keeps the providers as given and does not call them
	 * here.
	 */
	public static ManagerFactory create(final Provider<MessageBus> messageBus, final Provider<ApiManager> apiManager, final Provider<ApplicationModule.ApplicationStartConfig> startConfig, final Provider<InstanceData> instanceData, final Provider<AppSessionProvider> logicProvider, final Provider<ActionExecutor> actionExecutor, final Provider<EventManager> eventManager, final Provider<SettingsPlugin> settings, final Provider<GcmRegistrar> gcmRegistrar, final Provider<EventsStorage> eventStorage, final Provider<PushPlugin> config, final Provider<NetworkManager> networkManager, final Provider<NotifyPlugin> notifyPlugin, final Provider<ContentStorage> storage) {
		return new ManagerFactory(messageBus, apiManager, startConfig, instanceData, logicProvider, actionExecutor, eventManager, settings, gcmRegistrar, eventStorage, config, networkManager, notifyPlugin, storage);
	}
}
