/*
 * Turns one url into a bitmap by checking the shared memory cache first, then decoding a stream
 * from content storage, and otherwise scheduling a content request. loadBitmap must run on the
 * dispatcher thread, and the loading flag makes repeat calls return null while a load is pending.
 * Registered callbacks get the bitmap through notifyListeners, or null through the failure paths,
 * including onDownloadFailed for a failed request with the same url. Equality and hash use only
 * the url, so two tasks for one url count as the same task.
 */
package ru.pelraro.lanrabex.storage.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.FileLog;

public final class ImageDownloadTask {

    /**
     * The key for both the bitmap cache and storage, and the only input to equals and hashCode.
     */
    @NonNull
    final String url;
    final List<BitmapCallback> listeners = new ArrayList<>();

    final LruCache<String, Bitmap> bitmapCache;

    final Lazy<ContentStorage> storage;

    /**
     * Set when loadBitmap starts and cleared by the notify methods and onDownloadFailed. When a
     * network request is scheduled it stays true, so later calls return null until one of those
     * runs.
     */
    boolean loading;

    public ImageDownloadTask(@NonNull String url,
                             @NonNull LruCache<String, Bitmap> bitmapCache,
                             @NonNull Lazy<ContentStorage> storage) {
        this.url = url;
        this.bitmapCache = bitmapCache;
        this.storage = storage;
    }

    @Nullable
    public final Bitmap loadBitmap(NotifyRequestFactory requestFactory,
                             ActionExecutor actionExecutor,
                             ApiManager apiManager) throws UnsupportedEncodingException, NoSuchAlgorithmException, MalformedURLException, IllegalArgumentException {

        // The flag and the listener list have no locking, so this check keeps all access on one
        // thread.
        if (!apiManager.getDispatcher().isCurrentThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        // A second call while a load is pending returns null and leaves notification to that load.
        if (loading) {
            return null;
        }

        loading = true;
        // Listeners get null and the flag is cleared before the exception, so the task is not left
        // marked as loading.
        if (TextUtils.isEmpty(url)) {
            notifyFailure();
            throw new IllegalArgumentException("Content url empty");
        }

        final Bitmap cached = bitmapCache.get(url);
        if (cached != null) {
            notifyListeners(cached);
            return cached;
        }

        // A null stream means storage has nothing for this url, and the code goes straight to the
        // network request.
        final InputStream data = storage.get().openInput(url);
        Bitmap result;
        if (data != null) {
            InputStream stream = null;
            try {
                stream = data;
                FileLog.v("NotifyImageDownloadTask", "Decode from stream: %s for url: %s", stream, url);

                if (stream.available() == 0) {
                    if (stream.markSupported()) {
                        stream.reset(); //Oops. we might be able to skip close&reopen
                    } else if (stream instanceof FileInputStream) {
                        stream.close(); //We must reopen stream. Because input stream with 0 available was returned
                        stream = storage.get().openInput(url);
                    }
                }

                // decodeStream returns null for data it can't decode, which is turned into an
                // IOException so that the catch logs it and falls through to a fresh download.
                final Bitmap data0 = BitmapFactory.decodeStream(stream);
                if (data0 == null) {
                    throw new IOException("Can't decode an image from url: " + url);
                }
                // Caching under the url makes the next call hit the early cache return.
                bitmapCache.put(url, data0);
                FileLog.v("NotifyImageDownloadTask", "Put bitmap to bitmapCache url %s with size %s", url, (data0.getByteCount()/1024));

                result = data0;
                notifyListeners(result);
                return result;
            } catch (IOException e) {
                FileLog.e("NotifyImageDownloadTask", e, "Failed convert stream to bitmap for %s", url);
            } finally {
                try {
                    // A reopened stream is a different object from data, so it is closed on its
                    // own; the original is closed in every case and close errors are dropped.
                    if (stream != null && stream != data) {
                        stream.close();
                    }
                    data.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached on a storage miss or a decode failure; loading stays true and the caller gets
        // null.
        actionExecutor.execute(requestFactory.newContentRequest(url, "NotifyImageDownloadTask"));
        return null;
    }

    /**
     * Returns true and sends null to every listener only for a ContentApiRequest whose url equals
     * this task's; any other request returns false and leaves the task unchanged.
     */
    final boolean onDownloadFailed(@NonNull RequestBase request) {
        if (!(request instanceof ContentApiRequest)) {
            return false;
        }

        final ContentApiRequest downloadRequest = (ContentApiRequest) request;
        if (!downloadRequest.getUrl().equals(url)) {
            return false;
        }

        FileLog.v("NotifyImageDownloadTask", "Failed download %s", url);
        loading = false;
        for (BitmapCallback listener : listeners) {
            listener.onLoaded(null);
        }
        return true;
    }

    private void notifyFailure() {
        loading = false;
        for (BitmapCallback listener : listeners) {
            listener.onLoaded(null);
        }
    }

    /**
     * Clears loading before the callbacks run, so a callback that calls loadBitmap again starts a
     * new load rather than getting null.
     */
    final void notifyListeners(@Nullable Bitmap data) {
        loading = false;
        for (BitmapCallback listener : listeners) {
            listener.onLoaded(data);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageDownloadTask that = (ImageDownloadTask) o;
        return url.equals(that.url);

    }

    @Override
    public final int hashCode() {
        return url.hashCode();
    }
}
