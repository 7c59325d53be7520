package ru.pelraro.notify.core.utils.components;

import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.notify.core.utils.FileLog;

/**
 * Delivers every posted message, on the worker thread of the given looper, to each handler
 * registered for its type. The bus's dispatcher is the SDK's dispatcher: messages sent to it
 * directly (sendEmptyMessageDelayed(type.ordinal(), ..)) reach the same handlers.
 */
public class MessageBus implements MessageHandler {

    private static final String LOG_TAG = "MessageBus";

    @NonNull
    private final CustomHandler dispatcher;
    @NonNull
    private final EnumMap<BusMessageType, List<MessageHandler>> handlers = new EnumMap<>(BusMessageType.class);

    public MessageBus(@NonNull Looper looper) {
        this.dispatcher = new CustomHandler(looper, this);
    }

    @NonNull
    public CustomHandler getDispatcher() {
        return dispatcher;
    }

    public void register(@NonNull List<BusMessageType> types, @NonNull MessageHandler handler) {
        synchronized (handlers) {
            for (BusMessageType type : types) {
                List<MessageHandler> list = handlers.get(type);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    handlers.put(type, list);
                }
                list.add(handler);
            }
        }
    }

    public void post(@NonNull Message msg) {
        dispatcher.post(msg);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        final BusMessageType type = BusMessageType.values()[msg.what];
        final List<MessageHandler> list;
        synchronized (handlers) {
            list = handlers.get(type);
        }
        boolean handled = false;
        if (list != null) {
            for (MessageHandler handler : list) {
                handled |= handler.handleMessage(msg);
            }
        }
        if (!handled) {
            FileLog.v(LOG_TAG, "no handler took %s", type);
        }
        return handled;
    }
}
