/*
 * Callback that receives a named event with optional data and an optional config version.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NotifyEventListener {

    void onNotifyEvent(@NonNull String event,
                       @Nullable String data,
                       @Nullable Long configVersion);
}
