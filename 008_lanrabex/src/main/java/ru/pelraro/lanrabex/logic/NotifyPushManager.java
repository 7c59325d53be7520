/*
 * Starts the notification logic on initialize. The registry is subscribed to sixteen bus message
 * types, stored notifications that are not completed have their logic started, and then the in-app
 * starter restores its own saved data. Subscription comes before any startLogic call, so the
 * registry is already registered when the first logic starts.
 */
package ru.pelraro.lanrabex.logic;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;

import javax.inject.Inject;

import ru.pelraro.lanrabex.factory.NotifyInAppManager;
import ru.pelraro.lanrabex.factory.NotificationManager;
import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public final class NotifyPushManager implements NotifyPlugin {

    private final NotificationManager logicRegistry;

    public final NotifyInAppManager starter;

    /**
     * Package-private injected constructor, called by PushManagerFactory.
     */
    @Inject
    NotifyPushManager(@NonNull final NotificationManager logicRegistry, @NonNull final NotifyInAppManager starter) {
        this.logicRegistry = logicRegistry;
        this.starter = starter;
    }

    @Override
    public final void initialize() {
        NotificationManager registry = this.logicRegistry;
        registry.messageBus.register(Arrays.asList(
                BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                BusMessageType.NOTIFY_LOGIC_STATE_CHANGED,
                BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED,
                BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                BusMessageType.NOTIFY_MANAGER_OPEN_ACTION,
                BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION,
                BusMessageType.NOTIFY_MANAGER_REQUEST_DATA,
                BusMessageType.NOTIFY_CONTENT_STATE_CHANGED,
                BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.SERVER_ACTION_REMOVED,
                BusMessageType.SERVER_ACTION_FAILURE,
                BusMessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER,
                BusMessageType.API_RESET), registry);
        FileLog.v("NotifyPushManager", "initialize underlying logic array");

        // Запускаем логику для сохранённых уведомлений, завершённые удаляем
        if (!registry.notifications.isEmpty()) {
            // Iterates over a copy because completed entries are removed from
            // registry.notifications inside the loop.
            for (InAppObject notification : new LinkedList<>(registry.notifications.values())) {
                // A key that is already present in registry.logics aborts initialize with
                // IllegalStateException. Notifications handled earlier in the loop stay started,
                // and restoreFromStorage is not reached.
                if (registry.logics.containsKey(notification.getKey())) {
                    throw new IllegalStateException("All notification keys must be unique");
                }
                // A notification stored without a stage is treated as new and gets INITIAL written
                // back to it.
                if (notification.state == null) {
                    notification.state = NotifyStage.INITIAL;
                }
                // Completed notifications are dropped from the map and get no logic.
                if (notification.state == NotifyStage.COMPLETED) {
                    FileLog.v("NotifyPushManager", "skip completed notification with id: %s", notification.getKey());
                    registry.notifications.remove(notification.getKey());
                    continue;
                }
                registry.startLogic(notification);
            }
        }

        // Runs even when there were no stored notifications.
        this.starter.restoreFromStorage();
    }
}
