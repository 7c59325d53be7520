/*
 * Base for state objects that each hold a NotifyStage, optional in-app content and an optional
 * lazily resolved message bus. Subclasses report their stage and turn bus messages into a next
 * stage. The base computes a priority from the content's message and posts update notices on the
 * bus.
 */
package ru.pelraro.lanrabex.state;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public abstract class NotifyState {
    /**
     * This field is public and mutable, so it can be changed separately from whatever currentState
     * returns.
     */
    public NotifyStage state;

    @Nullable
    protected InAppObject content;
    @Nullable
    protected Lazy<MessageBus> messageBus;

    public NotifyState(final NotifyStage state) {
        this.state = state;
    }

    public NotifyState(final NotifyStage state,
                       @Nullable final InAppObject content,
                       @Nullable final Lazy<MessageBus> messageBus) {
        this(state);
        this.content = content;
        this.messageBus = messageBus;
    }

    public abstract NotifyStage currentState();

    @Nullable
    public abstract NotifyStage handleMessage(@NonNull BusMessageType type, @NonNull Message data);

    // 5 when the content's message has its priority flag set to 1, otherwise 1
    protected final int getPriority() {
        final NotifyGcmMessage message;
        // A null priority, or any value other than 1, yields 1.
        return content != null && (message = content.getMessage()).priority != null && message.priority.intValue() == 1
                ? 5 : 1;
    }

    public final void postUpdate() {
        // This does nothing unless both content and a bus were supplied, so it never posts for
        // objects built with the one-argument constructor. The posted message carries only the
        // content's key.
        if (content != null && messageBus != null) {
            messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, content.getKey()));
        }
    }

}
