/*
 * Creates the NotifyState object for a given stage of an in-app message and passes each state the
 * dependencies it needs. The fields are filled by the Dagger component during construction, so
 * every dependency is in place before createState can be called. INITIAL gets a state that takes
 * no arguments, WAITING_FOR_CONTENT_AND_EVENT and LANDED get states built around the InAppObject,
 * and any other stage is rejected.
 */
package ru.pelraro.lanrabex.logic.factory;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationComponent;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.lanrabex.storage.content.ContentStorage;
import ru.pelraro.lanrabex.inapp.state.InAppStateInitial;
import ru.pelraro.lanrabex.inapp.state.InAppStateLanded;
import ru.pelraro.lanrabex.inapp.state.InAppStateWaiting;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Фабрика состояний У.В.
 *
 */
public final class InAppLogicStateFactory implements StateFactory {

    /**
     * The fields are package-private so that the generated members injector in this package can
     * assign them.
     */
    @Inject
    Lazy<MessageBus> messageBus;
    @Inject
    ApiManager apiManager;
    @Inject
    Lazy<EventManager> eventManager;
    @Inject
    Lazy<AppSessionProvider> sessionHolder;
    @Inject
    ContentStorage inAppStorage;
    @Inject
    Lazy<SettingsPlugin> inAppSettings;

    @Inject
    Context context;
    @Inject
    ActionExecutor actionExecutor;

    @Inject
    RequestFactory dispatcher;

    /**
     * Конструктор
     *
     * @param component компонент Dagger
     */
    public InAppLogicStateFactory(NotificationComponent component) {
        // Must run before createState; until it does, every injected field is null.
        component.inject(this);
    }

    @NonNull
    @Override
    public final NotifyState createState(@NonNull final NotifyStage type, @NonNull final InAppObject inAppObject) {
        switch (type) {
            case INITIAL:
                return new InAppStateInitial();
            case WAITING_FOR_CONTENT_AND_EVENT:
                return new InAppStateWaiting(inAppObject, messageBus, apiManager, eventManager, sessionHolder, inAppStorage,
                        inAppSettings);
            case LANDED:
                return new InAppStateLanded(inAppObject, context, messageBus, sessionHolder, eventManager, actionExecutor,
                        dispatcher, inAppSettings);
            // A stage with no state here fails with an IllegalArgumentException that names the
            // stage, instead of returning null against the NonNull contract.
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyInAppLogicStateFactory", type));
        }
    }
}
