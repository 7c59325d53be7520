/*
 * A terminal state for the notification logic. Its constructor registers it under COMPLETED and
 * passes the shared dependencies to the superclass. Both init and handleMessage return COMPLETED
 * whatever they receive, so once the machine reaches this state every later call leaves it here.
 */
package app.notify.landing;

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

public class CompletedState extends NotifyLogicState {
    public CompletedState(@NonNull final NotifyLogicData data,
                          @NonNull final Lazy<MessageBus> messageBus,
                          @NonNull final Lazy<NotifyApiSettings> apiSettings,
                          @NonNull final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.COMPLETED, data, messageBus, apiSettings, networkManager);
    }

    @Override
    @NonNull
    public NotifyLogicStateEnum init(@Nullable final NotifyLogicStateEnum prev) throws
            NotifyGcmMessage.IllegalContentException {
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Ignores every bus message type and payload and returns its own state rather than null, so an
     * incoming message never moves the machine out of COMPLETED.
     */
    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType type,
                                              @NonNull final Message msg) throws NotifyGcmMessage.IllegalContentException {
        // Do nothing
        return NotifyLogicStateEnum.COMPLETED;
    }
}
