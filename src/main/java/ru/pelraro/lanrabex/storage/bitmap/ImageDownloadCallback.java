/*
 * Receives a loaded bitmap, or null when loading failed.
 */
package ru.pelraro.lanrabex.storage.bitmap;

import android.graphics.Bitmap;
import androidx.annotation.Nullable;

public interface ImageDownloadCallback {

    void onBitmapLoaded(@Nullable Bitmap bitmap);
}
