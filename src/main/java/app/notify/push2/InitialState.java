/*
 * Picks the first state for a new notification logic from its init call. An expired TTL, as
 * reported by the helper state, goes to COMPLETED; otherwise the feature flag
 * "notify_restrict_background_optimization" sends the logic to PRE_SHOW, and without it the logic
 * goes to WAITING_FOR_CONTENT. handleMessage returns null for every bus message, so this state
 * only ever decides in init.
 */
package app.notify.push2;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import app.notify.push.NotifyPushStateBase;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

public class InitialState extends NotifyLogicState {
    /**
     * Built in the constructor with this state passed as its owner; init relies on it only for the
     * TTL check.
     */
    public final NotifyPushStateBase restrictionState;

    public InitialState(final NotifyLogicData notifyLogicData, final Lazy<MessageBus> messageBus, final Lazy<NotifyApiSettings> apiSettings, final Lazy<EventManager> eventManager, final Lazy<NotificationBarManager> notificationBarManager, final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, notifyLogicData, messageBus, apiSettings, networkManager);
        this.restrictionState = new NotifyPushStateBase(notifyLogicData, apiSettings, eventManager, notificationBarManager, this);
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType busMessageType, @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {
        return null;
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum notifyLogicStateEnum) throws NotifyGcmMessage.IllegalContentException {
        // The TTL check runs first, so an expired message completes even when the feature flag is
        // on.
        if (this.restrictionState.handleTtlExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        // With the flag on, the logic skips waiting for content and goes to the state that
        // downloads images while the toast is shown.
        if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            return NotifyLogicStateEnum.PRE_SHOW;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }
}
