package ru.pelraro.lanrabex.storage.download;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Callback interface for request async bitmap
 */
public interface BitmapCallback {
    /*Called when bitmap loaded. bitmap is null when resource fail*/
    void onLoaded(@Nullable Bitmap bitmap);
}
