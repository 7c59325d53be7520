/*
 * Starts notification handling. initialize subscribes the push manager to its bus message types,
 * rebuilds a push logic object for each stored push record that is not completed, and then
 * initializes the in-app manager. It works directly on the push manager's package-private bus,
 * record container and logic map.
 */
package ru.pelraro.lanrabex.logic.managers;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;

import javax.inject.Inject;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public class NotifyManagerImpl implements NotifyManager {

    private final NotifyPushManager pushManager;
    public final NotifyInAppManager inAppManager;

    @Inject
    NotifyManagerImpl(@NonNull NotifyPushManager pushManager, @NonNull NotifyInAppManager inAppManager) {
        this.pushManager = pushManager;
        this.inAppManager = inAppManager;
    }

    @Override
    public void initialize() {
        // Only the types listed here reach NotifyPushManager.handleMessage, so a type handled
        // there but missing from this list is never delivered to it.
        pushManager.bus.register(Arrays.asList(new BusMessageType[]{
                BusMessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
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
                BusMessageType.API_RESET,
                BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                BusMessageType.NOTIFY_STATE_SWITCH,
                BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE}), pushManager);
        FileLog.v("NotifyPushManager", "initialize underlying logic array");
        if (!pushManager.logicData.isEmpty()) {
            // Iterates over a copy because completed records are removed from logicData inside the
            // loop, and a failed createLogic also removes its record.
            for (NotifyPushLogicData data : new LinkedList<>(pushManager.logicData.values())) {
                // createLogic fills logicItems as this loop runs, so a key that is already present
                // throws. A second call to initialize therefore throws for any record that is not
                // completed.
                if (pushManager.logicItems.containsKey(data.getKey())) {
                    throw new IllegalStateException("All notification keys must be unique");
                }
                // A record with no saved state is treated as new and gets INITIAL written into it.
                if (data.state == null) {
                    data.state = NotifyLogicStateEnum.INITIAL;
                }
                // Completed records are deleted from storage instead of being rebuilt.
                if (data.state == NotifyLogicStateEnum.COMPLETED) {
                    FileLog.v("NotifyPushManager", "skip completed notification with id: %s", data.getKey());
                    pushManager.logicData.remove(data.getKey());
                    continue;
                }
                pushManager.createLogic(data);
            }
        }

        // The in-app manager starts only after all push logics have been recreated.
        inAppManager.initialize();
    }
}
