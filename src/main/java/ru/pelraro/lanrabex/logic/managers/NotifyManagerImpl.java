/*
 * Groups the push, in-app and banner managers behind one ApiPlugin and runs their startup in a
 * fixed order. Its initialize registers the push manager on that manager's bus for its message
 * types and rebuilds the push logics from the push manager's stored data, pruning completed
 * entries. It then initializes the in-app manager and, last, the banner manager. Several message
 * types, among them NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED and SERVER_ACTION_RESULT, are registered
 * for both the push and the in-app manager.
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

/**
 * Кооперирует логики обработки Push и InApp-сообщений
 */
public class NotifyManagerImpl implements NotifyManager {
    public final NotifyPushManager pushManager;
    public final NotifyInAppManager inAppManager;
    public final NotifyBannerManager bannerManager;

    @Inject
    public NotifyManagerImpl(@NonNull NotifyPushManager pushManager,
                             @NonNull NotifyInAppManager inAppManager,
                             @NonNull NotifyBannerManager bannerManager) {
        this.pushManager = pushManager;
        this.inAppManager = inAppManager;
        this.bannerManager = bannerManager;
    }

    public NotifyInAppManager getInAppManager() {
        return inAppManager;
    }

    public NotifyBannerManager getBannerManager() {
        return bannerManager;
    }

    @Override
    public void initialize() {
        NotifyPushManager manager = pushManager;
        // The push manager is registered with its own bus field; the in-app manager registers
        // itself separately in its own initialize.
        manager.bus.register(
                Arrays.asList(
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
                        BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE),
                manager);
        FileLog.v("NotifyPushManager", "initialize underlying logic array");
        if (!manager.logicData.isEmpty()) {
            // Iterates a copy because completed entries are removed from logicData inside the
            // loop.
            for (NotifyPushLogicData data : new LinkedList<>(manager.logicData.values())) {
                if (!manager.logicItems.containsKey(data.getKey())) {
                    // Completed notifications are dropped from storage rather than given a logic
                    // again.
                    if (data.getState() == NotifyLogicStateEnum.COMPLETED) {
                        FileLog.v("NotifyPushManager", "skip completed notification with id: %s", data.getKey());
                        manager.logicData.remove(data.getKey());
                        continue;
                    }
                    manager.createLogic(data);
                    continue;
                }
                // A key that already has a logic before restore stops initialization, as in the
                // in-app manager.
                throw new IllegalStateException("All notification keys must be unique");
            }
        }
        // The in-app and banner managers start only after push logics are restored, and the in-app
        // manager may return early when its feature flag is off.
        inAppManager.initialize();
        bannerManager.initialize();
    }
}
