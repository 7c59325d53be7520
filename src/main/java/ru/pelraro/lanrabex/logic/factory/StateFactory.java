/*
 * Maps a state enum and the shared notification data to a new state object; BaseNotifyLogic calls
 * it once per accepted switch, and it may throw IllegalContentException.
 */
package ru.pelraro.lanrabex.logic.factory;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public interface StateFactory {

    @NonNull
    NotifyLogicState createState(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) throws NotifyGcmMessage.IllegalContentException;
}
