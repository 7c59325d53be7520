/*
 * Keeps the notification scenario in COMPLETED. Both handlers ignore their arguments and return
 * COMPLETED, so neither a state change nor any bus message moves the machine out of this state.
 */
package ru.pelraro.lanrabex.logic.state.impl;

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
 * Терминальное состояние сценария "Завершено"
 */
public final class CompletedState extends NotifyLogicState {

    public CompletedState(@NonNull NotifyLogicData logicData,
                          @NonNull Lazy<MessageBus> messageBusProvider,
                          @NonNull Lazy<NotifyApiSettings> settingsProvider,
                          @NonNull Lazy<NetworkManager> networkManagerProvider) {
        // The state type is fixed to COMPLETED, so callers pass only the shared data and lazy
        // providers.
        super(NotifyLogicStateEnum.COMPLETED, logicData, messageBusProvider, settingsProvider, networkManagerProvider);
    }

    @Override
    @NonNull
    public final NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        // The previous state is ignored, and entering from any state, or from null, gives
        // COMPLETED again.
        return NotifyLogicStateEnum.COMPLETED;
    }

    @Override
    @Nullable
    public final NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType type,
                                                       @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        // Every bus message type and payload gets the same answer and is otherwise ignored, so no
        // further work is triggered here.
        return NotifyLogicStateEnum.COMPLETED;
    }
}
