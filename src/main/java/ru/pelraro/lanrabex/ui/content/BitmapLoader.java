package ru.pelraro.lanrabex.ui.content;

import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * It allows to load bitmaps sync and async
 */
public interface BitmapLoader {

    /**
     * Load the bitmap sync
     *
     * @param url - url of the bitmap file
     * @return - loaded bitmap
     */
    @Nullable
    Bitmap loadBitmap(@NonNull String url) throws IOException;

    /**
     * Load the bitmap async
     *
     * @param url - url of the bitmap file
     * @param callback - {@code Callback} built for current request.
     */
    void loadBitmapAsync(@NonNull String url, @NonNull Callback callback);

    /**
     * Listener for various events when image loading
     */
    interface Callback {

        /**
         * Callback for handle bitmap loads ended
         *
         * @param bitmap - returned bitmap or null if not found
         * @param ex - for any errors or null if it is no errors
         */
        void onLoaded(@Nullable final Bitmap bitmap, @Nullable IOException ex);
    }
}
