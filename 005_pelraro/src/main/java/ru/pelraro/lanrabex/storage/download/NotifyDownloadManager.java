package ru.pelraro.lanrabex.storage.download;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.api.ApiPlugin;

/**
 * Download manager for images, provide callback and batching logic.
 */
public interface NotifyDownloadManager extends ApiPlugin {

    /**
     * Initiate download by url, then get bitmap by callback
     *
     * @param url      resource url
     * @param callback actor for get bitmap after loading
     * @param forTag   debug information, identify request by tag
     */
    void download(@NonNull String url, @NonNull BitmapCallback callback, @Nullable String forTag);

    /**
     * Return bitmap by url if exist in cache, otherwise start its download
     *
     * @param url    resource url
     * @param forTag debug information, identify request by tag
     */
    @Nullable
    Bitmap getBitmap(@Nullable String url, @Nullable String forTag);

    /**
     * Initiate download for resources by urls. Start batch downloading, and return task uuid if task need pending.
     *
     * @param urls resources url's
     * @return uuid of batch task
     */
    @Nullable
    String downloadBatch(@NonNull List<String> urls);
}
