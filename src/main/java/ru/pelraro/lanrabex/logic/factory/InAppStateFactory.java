/*
 * Builds the in-app state object for each of four enum values, handing each constructor the shared
 * data plus the injected collaborators it needs. The fields are filled by component.inject in the
 * constructor, so createState relies on an instance built through that constructor. Every call
 * creates a fresh state object; nothing is cached between switches. Any other enum value is
 * rejected with IllegalArgumentException, which BaseNotifyLogic's general catch turns into a
 * COMPLETED notification with an error event.
 */
package ru.pelraro.lanrabex.logic.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import app.notify.NotificationComponent;
import app.notify.landing.CompletedState;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.inapp.NotifyInAppStateInitial;
import ru.pelraro.lanrabex.logic.state.inapp.NotifyInAppStateLanded;
import ru.pelraro.lanrabex.logic.state.inapp.NotifyInAppStateWaiting;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class InAppStateFactory implements StateFactory {

    /**
     * Fields declared without Lazy are resolved at injection time; Lazy ones are resolved only
     * when a state calls get().
     */
    @Inject
    public ActionExecutor actionExecutor;

    @Inject
    public ApiManager apiManager;

    @Inject
    public Context context;

    @Inject
    public NotifyDownloadManager downloadManager;

    @Inject
    public Lazy<AppStateTracker> appStateTracker;

    @Inject
    public Lazy<EventManager> eventManager;

    @Inject
    public Lazy<MessageBus> messageBus;
    @Inject
    public NotifyRequestFactory requestFactory;

    @Inject
    public Lazy<NetworkManager> networkManager;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    /**
     * Injection has to happen here because createState passes these fields straight into the state
     * constructors.
     */
    public InAppStateFactory(@NonNull final NotificationComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public final NotifyLogicState createState(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) throws NotifyGcmMessage.IllegalContentException {
        final NotifyLogicState state;

        // INITIAL, WAITING_FOR_CONTENT_AND_EVENT, LANDED and COMPLETED each map to one state
        // class; the Lazy wrappers are passed through unresolved.
        switch (type) {
            case INITIAL: {
                state = new NotifyInAppStateInitial(data, messageBus, apiSettings, networkManager);
                break;
            }
            case WAITING_FOR_CONTENT_AND_EVENT: {
                state = new NotifyInAppStateWaiting(data, messageBus, apiManager, eventManager, appStateTracker, downloadManager, apiSettings, networkManager);
                break;
            }
            case LANDED: {
                state = new NotifyInAppStateLanded(data, context, messageBus, appStateTracker, eventManager, actionExecutor, requestFactory, apiSettings, networkManager);
                break;
            }
            case COMPLETED: {
                state = new CompletedState(data, messageBus, apiSettings, networkManager);
                break;
            }
            // Reached by any enum value not listed above, since no case falls through.
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyInAppLogicStateFactory", type));
        }

        return state;
    }
}
