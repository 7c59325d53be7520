/*
 * Entry state of an in-app message. Both init and handleMessage return
 * WAITING_FOR_CONTENT_AND_EVENT, so the message moves to waiting as soon as it is initialised or
 * receives any bus message.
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

public class NotifyInAppStateInitial extends NotifyLogicState {

    public NotifyInAppStateInitial(@NonNull final NotifyLogicData logicData,
                                   @NonNull final Lazy<MessageBus> messageBus,
                                   @NonNull final Lazy<NotifyApiSettings> apiSettings,
                                   @NonNull final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, logicData, messageBus,
                apiSettings, networkManager);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // previousState is not consulted; every start leads to waiting.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType messageType,
                                              @NonNull final Message message) {
        // Neither the message type nor its content is read, so any bus message at all moves the
        // in-app to waiting.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
