package ru.pelraro.lanrabex.logic.factory;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.state.NotifyState;

/**
 * Интерфейс фабрики состояний.
 *
 */
public interface StateFactory {

    /**
     * Создаёт состояние.
     *
     * @param type одно из состояний
     * @return состояние, соответствующее переданному типу
     */
    @NonNull
    NotifyState createState(@NonNull NotifyStage type, @NonNull InAppObject inAppObject);
}
