/*
 * Builds the state object a banner message enters, wired to the services that state needs.
 * BaseNotifyLogic.switchState calls createState once per switch. The constructor's inject call
 * must fill every field before that happens.
 */
package ru.pelraro.lanrabex.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import app.notify.NotificationComponent;
import app.notify.landing.CompletedState;
import app.notify.state.NotifyInitialState;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.factory.StateFactory;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.banner.NotifyBannerStateLanded;
import ru.pelraro.lanrabex.logic.state.banner.NotifyBannerStateWaiting;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * State factory of a banner: INITIAL, WAITING_FOR_CONTENT_AND_EVENT, LANDED and COMPLETED. Any
 * other type throws.
 */
public final class BannerNotifyLogic implements StateFactory {

    /**
     * Lazy fields are passed to the states unresolved, so each service is only created when a
     * state calls get().
     */
    @Inject
    public Lazy<MessageBus> messageBus;

    @Inject
    public Lazy<EventManager> eventManager;

    @Inject
    public Lazy<AppStateTracker> appStateTracker;

    /**
     * Unlike the Lazy fields, these four are resolved during injection.
     */
    @Inject
    public NotifyDownloadManager downloadManager;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    @Inject
    public Context context;

    @Inject
    public ActionExecutor actionExecutor;

    @Inject
    public NotifyRequestFactory requestFactory;

    @Inject
    public Lazy<NetworkManager> networkManager;

    /**
     * Injection runs here, so every field is set before createState can be called.
     */
    public BannerNotifyLogic(@NonNull final NotificationComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public final NotifyLogicState createState(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) {
        switch (type) {
            case INITIAL:
                // INITIAL and COMPLETED use shared state classes rather than banner-specific ones,
                // and both take the same four arguments.
                return new NotifyInitialState(data, messageBus, apiSettings, networkManager);
            case WAITING_FOR_CONTENT_AND_EVENT:
                return new NotifyBannerStateWaiting(data, messageBus, downloadManager, apiSettings, networkManager);
            case LANDED:
                // LANDED is the only state given the context, app state tracker, event manager,
                // action executor and request factory.
                return new NotifyBannerStateLanded(data, context, messageBus, appStateTracker, eventManager, actionExecutor, requestFactory, apiSettings, networkManager);
            case COMPLETED:
                return new CompletedState(data, messageBus, apiSettings, networkManager);
            // PRE_SHOW, WAITING_FOR_CONTENT and NOTIFIED have no banner state and land here.
            default:
                // In BaseNotifyLogic this exception reaches the general catch in handleMessage,
                // which marks the message COMPLETED and collects an InitError event.
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyBannerLogicStateFactory", type));
        }
    }
}
