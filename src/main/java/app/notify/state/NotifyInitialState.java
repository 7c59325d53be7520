/*
 * First state of the notifier logic machine: it keeps no data of its own. Both init and
 * handleMessage return WAITING_FOR_CONTENT_AND_EVENT as the next state.
 */
package app.notify.state;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * Начальное состояние лог-машины нотификатора.
 */
public class NotifyInitialState extends NotifyLogicState {
    /**
     * Создание состояния.
     *
     * @param data      данные лог-машины
     * @param messageBus центральная шина сообщений
     * @param settings  настройки уведомлений
     * @param netManager менеджер сетевого взаимодействия
     */
    public NotifyInitialState(@NonNull NotifyLogicData data,
                              @NonNull Lazy<MessageBus> messageBus,
                              @NonNull Lazy<NotifyApiSettings> settings,
                              @NonNull Lazy<NetworkManager> netManager) {
        // Registers under INITIAL and, unlike the landing states, takes no event manager, executor
        // or context.
        super(NotifyLogicStateEnum.INITIAL, data, messageBus, settings, netManager);
    }

    /**
     * comingState is never read, so any value, including null, yields
     * WAITING_FOR_CONTENT_AND_EVENT.
     */
    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable NotifyLogicStateEnum comingState) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    /**
     * Every message type and payload gives the same next state, so the message is not inspected at
     * all.
     */
    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull BusMessageType type,
                                              @NonNull Message message) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

}
