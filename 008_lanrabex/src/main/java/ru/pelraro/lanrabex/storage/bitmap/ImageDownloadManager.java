/*
 * Defines an API plugin for fetching images by URL, either one image delivered to a callback or a
 * whole batch tracked by an id.
 */
package ru.pelraro.lanrabex.storage.bitmap;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.notify.core.api.ApiPlugin;

public interface ImageDownloadManager extends ApiPlugin {

    void downloadImage(@NonNull String url, @NonNull ImageDownloadCallback callback, @Nullable String postId);

    @Nullable
    String downloadBatch(@NonNull List<String> urls);
}
