/*
 * Callback that receives an optional push message and an optional bitmap loader; either argument
 * may be null.
 */
package ru.pelraro.lanrabex.storage;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.content.BitmapLoader;

public interface ResultCallback {
    void onResult(@Nullable NotifyGcmMessage message, @Nullable BitmapLoader imageLoader);
}
