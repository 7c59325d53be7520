/*
 * Tracks one URL's image load and the callbacks waiting for it. startLoading tries the shared LRU
 * cache, then the content storage, and only then executes a network content request; the loading
 * flag makes further calls return early until a result clears it. Network outcomes come back
 * through the manager, which calls notifyLoaded or onRequestFailed. Both clear the flag and invoke
 * every callback in the order added. Equality and hashing use only the URL, so list operations
 * find a task by URL.
 */
package ru.pelraro.lanrabex.storage.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.instance.ContentRequest;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.FileLog;

public final class ImageDownloadTask {

    @NonNull
    String url;

    /**
     * Callbacks are invoked in insertion order and the list is never cleared here.
     */
    @Nullable
    List<ImageDownloadCallback> callbacks = new ArrayList<>();

    LruCache<String, Bitmap> cache;

    Lazy<ContentStorage> storage;
    /**
     * Set at the start of startLoading and cleared only when callbacks are notified. A network
     * load therefore stays marked as loading until the manager reports its outcome.
     */
    boolean loading;

    public ImageDownloadTask(@NonNull final String url,
            @NonNull final LruCache<String, Bitmap> cache,
            @NonNull final Lazy<ContentStorage> storage) {
        this.url = url;
        this.cache = cache;
        this.storage = storage;
    }

    @Nullable
    public final Bitmap startLoading(final RequestFactory requestBuilder,
                                     final ActionExecutor executor,
                                     final ApiManager apiManager) {
        if (!apiManager.getDispatcher().isCurrentThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        // A second start while loading returns null, and the added callbacks wait for the running
        // load.
        if (loading) {
            return null;
        }
        loading = true;

        // Fails every callback with null before throwing, so waiting callers are released even
        // though the caller sees an exception.
        if (TextUtils.isEmpty(url)) {
            failAll();

            throw new IllegalArgumentException("Content url empty");
        }

        Bitmap bitmap;
        // A cache hit notifies synchronously and returns the bitmap, which enqueueUrl treats as
        // "no need to wait".
        if ((bitmap = cache.get(url)) != null) {
            notifyLoaded(bitmap);
            return bitmap;
        }

        InputStream stream;
        // A null stream from storage skips straight to the network request.
        if ((stream = storage.get().openInputStream(this.url)) != null) {
            try {
                InputStream source = stream;
                FileLog.v("NotifyImageDownloadTask",
                        "Decode from stream: %s for url: %s", source, this.url);
                try {
                    // A consumed stream is rewound or reopened from the storage
                    if ((source).available() == 0) {
                        if ((source).markSupported()) {
                            (source).reset();
                        } else if (source instanceof FileInputStream) {
                            (source).close();
                            source = storage.get().openInputStream(this.url);
                        }
                    }
                    // Cached before notifying, so a callback that asks for the same URL again
                    // finds it in the cache.
                    if ((bitmap = BitmapFactory.decodeStream(source)) != null) {
                        cache.put(this.url, bitmap);
                        notifyLoaded(bitmap);
                        return bitmap;
                    } else {
                        // Thrown so that a failed storage decode falls through to the network
                        // request after the catch below.
                        throw new IOException("Can't decode an image from url: " + this.url);
                    }
                } finally {
                    try {
                        // Closes only the current source; a stream replaced by a reopened one was
                        // already closed above.
                        if (source != null) {
                            (source).close();
                        }
                    } catch (final IOException ignored) {
                    }
                }
            } catch (final IOException e) {
                FileLog.e("NotifyImageDownloadTask", e, "Failed convert stream to bitmap for %s",
                        url);
            }
        }

        // The result arrives later as a bus message to the manager; until then loading stays true
        // and the method returns null.
        executor.execute(requestBuilder.createContentRequest(url, null));
        return null;
    }

    /**
     * Returns false when the request is not a ContentRequest for this URL, so the manager reports
     * the message as unhandled.
     */
    final boolean onRequestFailed(@NonNull final RequestBase request) {
        if (!(request instanceof ContentRequest)) {
            return false;
        }

        if (!((ContentRequest)request).getUrl().equals(url)) {
            return false;
        }

        FileLog.v("NotifyImageDownloadTask", "Failed download %s", url);

        loading = false;

        for (ImageDownloadCallback callback : callbacks) {
            callback.onBitmapLoaded(null);
        }

        return true;
    }

    /**
     * Same effect as notifyLoaded(null); used when the URL is empty.
     */
    private void failAll() {
        loading = false;

        for (ImageDownloadCallback callback : callbacks) {
            callback.onBitmapLoaded(null);
        }
    }

    final void notifyLoaded(@Nullable final Bitmap bitmap) {
        loading = false;

        for (ImageDownloadCallback callback : callbacks) {
            callback.onBitmapLoaded(bitmap);
        }
    }

    /**
     * Used by List.remove on batch queues, where two tasks with the same URL count as equal.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ImageDownloadTask task = (ImageDownloadTask) o;

        return url.equals(task.url);
    }

    @Override
    public final int hashCode() {
        return url.hashCode();
    }
}
