/*
 * Entry state of the in-app state machine: it is built with the INITIAL stage but reports
 * WAITING_FOR_CONTENT_AND_EVENT from currentState and from handleMessage for every bus message,
 * whatever its type or payload, so it never stays put.
 */
package ru.pelraro.lanrabex.inapp.state;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public final class InAppStateInitial extends NotifyState {
    public InAppStateInitial() {
        super(NotifyStage.INITIAL);
    }

    @Override
    public final NotifyStage currentState() {
        return NotifyStage.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    @Nullable
    public final NotifyStage handleMessage(@NonNull BusMessageType messageType, @NonNull Message message) {
        return NotifyStage.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
