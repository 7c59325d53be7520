/*
 * Entry state of the in-app notification state machine. It registers under INITIAL with the shared
 * logic data and injected services, and every call moves the message straight on to waiting for
 * content and trigger events.
 */
package ru.pelraro.lanrabex.logic.state.inapp;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * InApp notification logic start point.
 * HandleStateChange() always give to next state -
 * {@link NotifyLogicStateEnum#WAITING_FOR_CONTENT_AND_EVENT}
 */

public final class InitialInAppState extends NotifyLogicState {

    public InitialInAppState(@NonNull NotifyLogicData logicData,
                             @NonNull Lazy<MessageBus> messageBus,
                             @NonNull Lazy<NotifyApiSettings> settings,
                             @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, logicData, messageBus, settings, networkManager);
    }

    /*
     * Actions
     */

    @Override
    public @NonNull
    final NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // The previous state is ignored, so entering from any state, or from none (null), leads to
        // the same waiting state; nothing here actually throws.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    public @Nullable
    final NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType messageType, @NonNull Message message) {
        // Any bus message, whatever its type or payload, also moves on to waiting, so this state
        // never holds across messages.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

}
