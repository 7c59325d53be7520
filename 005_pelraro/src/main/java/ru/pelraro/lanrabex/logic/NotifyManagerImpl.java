/*
 * Starts the notification subsystem. It registers the logic registry as the receiver for a fixed
 * set of bus message types, then restarts a logic for each stored notification that has not
 * completed, and finally starts the in-app manager. A stored entry with no state is treated as
 * INITIAL. Completed entries are removed from storage rather than restarted.
 */
package ru.pelraro.lanrabex.logic;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.lanrabex.logic.managers.NotifyInAppManager;
import ru.pelraro.lanrabex.logic.managers.NotifyLogicRegistry;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;

@NotificationScope
public class NotifyManagerImpl implements NotifyManager {

    private final NotifyLogicRegistry logicRegistry;
    private final NotifyInAppManager inAppManager;

    @Inject
    NotifyManagerImpl(@NonNull NotifyLogicRegistry logicRegistry,
                      @NonNull NotifyInAppManager inAppManager) {
        this.logicRegistry = logicRegistry;
        this.inAppManager = inAppManager;
    }

    @Override
    public void initialize() {
        NotifyLogicRegistry registry = logicRegistry;
        // The registry itself is the subscriber for these message types, and registration happens
        // before any stored logic is started.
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
        if (!registry.storedData.isEmpty()) {
            // Iterates over a copy of the stored values because completed entries are removed from
            // storedData inside the loop, and removing from a collection while iterating its live
            // view could fail.
            for (NotifyLogicData data : new LinkedList<>(registry.storedData.values())) {
                // A key already present in activeLogics aborts initialization with an exception
                // instead of starting a second logic for the same key.
                if (registry.activeLogics.containsKey(data.getKey())) {
                    throw new IllegalStateException("All notification keys must be unique");
                }
                if (data.state == null) {
                    data.state = NotifyLogicStateEnum.INITIAL;
                }
                if (data.state == NotifyLogicStateEnum.COMPLETED) {
                    FileLog.v("NotifyPushManager", "skip completed notification with id: %s", data.getKey());
                    registry.storedData.remove(data.getKey());
                    continue;
                }
                registry.startLogic(data);
            }
        }
        // The in-app manager starts only after every non-completed stored logic has been started
        // again.
        inAppManager.start();
    }
}
