package ru.pelraro.notify.core.utils.components;

import android.os.Message;

import androidx.annotation.NonNull;

public interface MessageHandler {
    /**
     * Returns true when the message was handled here. The result does not stop delivery to the
     * other handlers of the same type.
     */
    boolean handleMessage(@NonNull Message msg);
}
