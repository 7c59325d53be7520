package ru.pelraro.lanrabex.storage;

import android.support.annotation.Nullable;

import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.content.BitmapLoader;

public interface ResultCallback {
    /**
     * Either argument may be null, so implementations must handle both being absent.
     */
    void onResult(@Nullable NotifyGcmMessage message, @Nullable BitmapLoader imageLoader);
}
