package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives every line FileLog writes, with its android.util.Log priority.
 */
public interface LogReceiver {
    void onLog(int priority, @NonNull String tag, @NonNull String message, @Nullable Throwable throwable);
}
