/*
 * Supplies NotifyApiSettingsImpl instances to Dagger from ten providers. Every get() call builds a
 * new object and resolves the message bus and API manager immediately. The remaining eight
 * dependencies, including the Android Context, are passed as DoubleCheck.lazy wrappers that
 * resolve on first use and cache the result. Factories are obtained only through create, because
 * the constructor is private.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class PluginFactory implements Factory<NotifyApiSettingsImpl> {
    /**
     * Providers are kept unresolved until get() runs, and the field pluginSource holds the
     * RequestFactory provider.
     */
    private final Provider<MessageBus> messageBus;
    private final Provider<ApiManager> apiManager;
    private final Provider<EventManager> eventManager;
    private final Provider<InstanceData> instanceData;
    private final Provider<AlarmManager> alarmManager;
    private final Provider<ActionExecutor> actionExecutor;
    private final Provider<RequestFactory> pluginSource;
    private final Provider<KeyValueStorage> keyValueStorage;
    private final Provider<Context> context;
    private final Provider<GcmRegistrar> gcmRegistrar;

    /**
     * Stores the providers without calling any of them.
     */
    private PluginFactory(final Provider<MessageBus> messageBus, final Provider<ApiManager> apiManager, final Provider<EventManager> eventManager, final Provider<InstanceData> instanceData, final Provider<AlarmManager> alarmManager, final Provider<ActionExecutor> actionExecutor, final Provider<RequestFactory> pluginSource, final Provider<KeyValueStorage> keyValueStorage, final Provider<Context> context, final Provider<GcmRegistrar> gcmRegistrar) {
        this.messageBus = messageBus;
        this.apiManager = apiManager;
        this.eventManager = eventManager;
        this.instanceData = instanceData;
        this.alarmManager = alarmManager;
        this.actionExecutor = actionExecutor;
        this.pluginSource = pluginSource;
        this.keyValueStorage = keyValueStorage;
        this.context = context;
        this.gcmRegistrar = gcmRegistrar;
    }

    /**
     * Each get() creates new Lazy wrappers, so cached values belong to one NotifyApiSettingsImpl
     * instance unless a provider returns a shared object.
     */
    @Override
    public final NotifyApiSettingsImpl get() {
        // Arguments are positional and follow the NotifyApiSettingsImpl constructor order. Only
        // the first two providers are called during construction, so a failure in, say, the
        // keyValueStorage provider shows up later, when NotifyApiSettingsImpl first reads that
        // Lazy.
        return new NotifyApiSettingsImpl(
                this.messageBus.get(),
                this.apiManager.get(),
                DoubleCheck.lazy(this.eventManager),
                DoubleCheck.lazy(this.instanceData),
                DoubleCheck.lazy(this.alarmManager),
                DoubleCheck.lazy(this.actionExecutor),
                DoubleCheck.lazy(this.pluginSource),
                DoubleCheck.lazy(this.keyValueStorage),
                DoubleCheck.lazy(this.context),
                DoubleCheck.lazy(this.gcmRegistrar)
        );
    }

    /**
     * Takes the same ten providers in the same order as the constructor and passes them through
     * unchanged.
     */
    public static PluginFactory create(final Provider<MessageBus> messageBus, final Provider<ApiManager> apiManager, final Provider<EventManager> eventManager, final Provider<InstanceData> instanceData, final Provider<AlarmManager> alarmManager, final Provider<ActionExecutor> actionExecutor, final Provider<RequestFactory> pluginSource, final Provider<KeyValueStorage> keyValueStorage, final Provider<Context> context, final Provider<GcmRegistrar> gcmRegistrar) {
        return new PluginFactory(messageBus, apiManager, eventManager, instanceData, alarmManager, actionExecutor, pluginSource, keyValueStorage, context, gcmRegistrar);
    }
}
