/*
 * Maps each push NotifyLogicStateEnum value to a newly constructed state object, handing it the
 * logic data and a subset of the factory's injected dependencies. The constructor runs
 * component.inject(this) before returning, so createState passes the fields as that call left
 * them. Lazy fields reach the states unresolved, while plain fields are passed as already resolved
 * objects. The field objects themselves are shared by every state one factory instance creates.
 */
package ru.pelraro.lanrabex.logic.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import app.notify.NotificationComponent;
import app.notify.landing.CompletedState;
import app.notify.push2.InitialState;
import app.notify.push2.LandedState;
import app.notify.push2.PreShowState;
import app.notify.push2.PushNotifiedState;
import app.notify.push2.WaitingForContentState;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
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

    /**
     * messageBus, apiSettings and networkManager go to all six push states.
     */
    @Inject
    public Lazy<MessageBus> messageBus;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    /**
     * Passed to every push state except COMPLETED.
     */
    @Inject
    public Lazy<EventManager> eventManager;

    /**
     * Used by INITIAL, PRE_SHOW, WAITING_FOR_CONTENT and NOTIFIED, but not by LANDED or COMPLETED.
     */
    @Inject
    public Lazy<NotificationBarManager> notificationBarManager;

    /**
     * Used only by PRE_SHOW, WAITING_FOR_CONTENT and NOTIFIED.
     */
    @Inject
    public NotifyDownloadManager downloadManager;

    /**
     * Read only by the WAITING_FOR_CONTENT branch.
     */
    @Inject
    public Lazy<AlarmManager> alarmManager;

    /**
     * Held directly, unlike the Lazy field in InAppStateFactory, so it is resolved at injection.
     */
    @Inject
    public AppStateTracker appStateTracker;

    /**
     * context, actionExecutor and requestFactory go only to PRE_SHOW, NOTIFIED and LANDED.
     */
    @Inject
    public Context context;

    @Inject
    public ActionExecutor actionExecutor;

    @Inject
    public NotifyRequestFactory requestFactory;

    @Inject
    public Lazy<NetworkManager> networkManager;

    public PushStateFactory(@NonNull final NotificationComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public final NotifyLogicState createState(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) {
        final NotifyLogicState state;

        // A null type makes the switch throw NullPointerException before any branch runs.
        switch (type) {
            case INITIAL: {
                state = new InitialState(data, messageBus, apiSettings, eventManager, notificationBarManager, networkManager);
                break;
            }
            case PRE_SHOW: {
                // PRE_SHOW and NOTIFIED receive identical dependencies in identical order; only
                // NOTIFIED is additionally given its enum value first.
                state = new PreShowState(data, messageBus, apiSettings, eventManager, notificationBarManager, appStateTracker, context, downloadManager, actionExecutor, requestFactory, networkManager);
                break;
            }
            case WAITING_FOR_CONTENT: {
                state = new WaitingForContentState(data, downloadManager, messageBus, apiSettings, eventManager, notificationBarManager, alarmManager, networkManager);
                break;
            }
            case NOTIFIED: {
                // PushNotifiedState takes its own state type as the first argument, so NOTIFIED is
                // passed explicitly here.
                state = new PushNotifiedState(NotifyLogicStateEnum.NOTIFIED, data, messageBus, apiSettings, eventManager, notificationBarManager, appStateTracker, context, downloadManager, actionExecutor, requestFactory, networkManager);
                break;
            }
            case LANDED: {
                // LandedState takes its arguments in its own order, with context after
                // requestFactory and apiSettings near the end.
                state = new LandedState(data, messageBus, eventManager, actionExecutor, requestFactory, context, apiSettings, networkManager);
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

        // Each non-throwing branch assigns state once, which the final local enforces at compile
        // time.
        return state;
    }
}
