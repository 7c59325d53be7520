package ru.pelraro.lanrabex.logic.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.impl.CompletedState;
import ru.pelraro.lanrabex.logic.state.notified.InitialState;
import ru.pelraro.lanrabex.logic.state.notified.LandedState;
import ru.pelraro.lanrabex.logic.state.notified.NotifyPushStateNotified;
import ru.pelraro.lanrabex.logic.state.notified.NotifyPushStatePreShow;
import ru.pelraro.lanrabex.logic.state.notified.NotifyPushStateWaitingForContent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;
import ru.pelraro.notify.core.api.AlarmManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Supports INITIAL, PRE_SHOW, WAITING_FOR_CONTENT, NOTIFIED, LANDED and COMPLETED.
 * WAITING_FOR_CONTENT_AND_EVENT belongs to the in-app states and throws here.
 */
public final class PushStateFactory implements StateFactory {

    @Inject
    Lazy<MessageBus> messageBus;

    @Inject
    Lazy<NotifyApiSettings> apiSettings;

    @Inject
    Lazy<EventManager> eventManager;

    @Inject
    Lazy<NotificationBarManager> notificationBarManager;

    @Inject
    NotifyDownloadManager downloadManager;

    @Inject
    Lazy<AlarmManager> alarmManager;

    /**
     * Held directly, unlike the Lazy field in InAppStateFactory, so it is resolved at injection.
     */
    @Inject
    AppStateTracker appStateTracker;

    @Inject
    Context context;

    @Inject
    ActionExecutor actionExecutor;

    @Inject
    NotifyRequestFactory requestHandler;

    @Inject
    Lazy<NetworkManager> networkManager;

    public PushStateFactory(@NonNull final NotifyApiComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public final NotifyLogicState createState(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) {
        final NotifyLogicState state;

        switch (type) {
            case INITIAL: {
                state = new InitialState(data, messageBus, apiSettings, eventManager, notificationBarManager, networkManager);
                break;
            }
            case PRE_SHOW: {
                state = new NotifyPushStatePreShow(data, messageBus, apiSettings, eventManager, notificationBarManager, appStateTracker, context, downloadManager, actionExecutor, requestHandler, networkManager);
                break;
            }
            case WAITING_FOR_CONTENT: {
                state = new NotifyPushStateWaitingForContent(data, downloadManager, messageBus, apiSettings, eventManager, notificationBarManager, alarmManager, networkManager);
                break;
            }
            case NOTIFIED: {
                state = new NotifyPushStateNotified(data, messageBus, apiSettings, eventManager, notificationBarManager, appStateTracker, context, downloadManager, actionExecutor, requestHandler, networkManager);
                break;
            }
            case LANDED: {
                state = new LandedState(data, messageBus, eventManager, actionExecutor, requestHandler, context, apiSettings, networkManager);
                break;
            }
            case COMPLETED: {
                // Shares CompletedState with InAppStateFactory and passes the same four
                // dependencies.
                state = new CompletedState(data, messageBus, apiSettings, networkManager);
                break;
            }
            default:
                // Locale.US fixes the formatting. BaseNotifyLogic catches this exception, marks
                // the message COMPLETED and records an InitError event.
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyPushLogicStateFactory", type));
        }

        return state;
    }
}
