/*
 * Wraps one download request so it can be posted to the dispatcher thread. When the dispatcher
 * runs it, run repeats the request through the owner's download method, which then finds itself on
 * that thread and handles it directly.
 */
package ru.pelraro.lanrabex.storage.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Download runnable - for run logic at the dispatcher thread.
 */
final class DownloadRunnable implements Runnable {
    @NonNull
    private final NotifyDownloadManagerImpl owner;
    @NonNull
    private final String url;
    @NonNull
    private final BitmapCallback callback;
    @Nullable
    private final String tag;

    DownloadRunnable(@NonNull NotifyDownloadManagerImpl owner, @NonNull String url,
                     @NonNull BitmapCallback callback, @Nullable String tag) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // The owner checks the thread again, and this time it is on the dispatcher, so the call
        // does not post itself a second time.
        owner.download(url, callback, tag);
    }
}
