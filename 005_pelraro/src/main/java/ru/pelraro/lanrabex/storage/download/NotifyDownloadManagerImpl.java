/*
 * Manages image downloads keyed by URL. download, getBitmap and downloadBatch each reuse or create
 * one task per URL in urlToTask, attach listeners, and call the task's loadBitmap. Server results
 * arrive as bus messages in handleMessage, which routes them to the task by request URL and, on
 * success, decodes the content into the shared static LRU cache. A listener added when a task is
 * created drops the URL from urlToTask once it is notified. download moves itself onto the
 * dispatcher thread, while getBitmap and downloadBatch throw anywhere else. The bus delivers
 * nothing here until initialize has registered the handler.
 */
package ru.pelraro.lanrabex.storage.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.lanrabex.storage.ContentStorage;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

/**
 * @see NotifyDownloadManager Implementation
 */
public class NotifyDownloadManagerImpl implements NotifyDownloadManager, MessageHandler {
    private static final String TAG = "NotifyDownloadManagerImpl";
    private static final String TASK_TAG = "NotifyImageDownloadTask";
    // Max in-ram cache size, counted in kb by sizeOf
    private static final int MAX_BITMAP_CACHE_SIZE = 5 * 1024;

    /**
     * Used only in initialize, to report low storage.
     */
    @NonNull
    private final Lazy<EventManager> eventManager;

    /**
     * Resolved on each call and handed to the task's loadBitmap.
     */
    @NonNull
    final Lazy<ActionExecutor> actionExecutor;

    @NonNull
    final NotifyRequestFactory factory;
    /**
     * Delivers the four registered server and memory messages to handleMessage, and carries the
     * low-storage and batch-result posts.
     */
    @NonNull
    final MessageBus bus;

    /**
     * Only its cache directory is used, to measure free space.
     */
    @NonNull
    private final Context context;

    /**
     * Static, so every instance shares one cache. It is created lazily by whichever entry point
     * first builds a task, and each task gets a reference to it.
     */
    @Nullable
    static LruCache<String, Bitmap> bitmapCache;

    /**
     * Passed into each new task; decoding reopens file streams through the task's storage.
     */
    @NonNull
    final Lazy<ContentStorage> cache;

    /**
     * Its dispatcher decides which thread the public methods must run on, and it is also passed to
     * loadBitmap.
     */
    @NonNull
    final ApiManager apiManager;

    /**
     * Holds at most one live task per URL, so repeated requests share a download. The entry is
     * removed by the cleanup listener when the task notifies its listeners.
     */
    @NonNull
    final Map<String, ImageDownloadTask> urlToTask = new HashMap<>();

    /**
     * Maps a batch id to the tasks of that batch still waiting for success. A failure removes the
     * whole entry.
     */
    @NonNull
    final Map<String, List<ImageDownloadTask>> batchTasks = new HashMap<>();

    /**
     * Only stores dependencies; nothing is registered until initialize runs.
     */
    @Inject
    public NotifyDownloadManagerImpl(@NonNull Lazy<ActionExecutor> actionExecutor, @NonNull NotifyRequestFactory factory,
                                     @NonNull MessageBus mainBus, @NonNull Lazy<ContentStorage> internalCache,
                                     @NonNull ApiManager apiManager, @NonNull Context context,
                                     @NonNull Lazy<EventManager> eventManager) {
        this.actionExecutor = actionExecutor;
        this.factory = factory;
        this.bus = mainBus;
        this.cache = internalCache;
        this.apiManager = apiManager;
        this.context = context;
        this.eventManager = eventManager;
    }

    @Override
    public void initialize() {
        // Only these four types are delivered, and handleMessage returns false for anything it
        // cannot match.
        bus.register(Arrays.asList(
                BusMessageType.SERVER_ACTION_FAILURE,
                BusMessageType.SERVER_ACTION_REMOVED,
                BusMessageType.SERVER_ACTION_RESULT,
                BusMessageType.APP_ON_LOW_MEMORY

        ), this);

        // check free space
        File appDir = context.getCacheDir();
        long freeSpace = appDir.getFreeSpace();
        long occupied = appDir.getTotalSpace();
        // Integer percentage; for example 5 GB free of 64 GB total gives 500 / 64 = 7, which is at
        // most 10, so the low-storage path runs.
        FileLog.v(TAG, "Storage %s/%s=%s", freeSpace, occupied, freeSpace * 100 / occupied);

        // if (<10%) send event about low free space
        if (freeSpace * 100 / occupied <= 10) {
            FileLog.e(TAG, "Low memory!");
            // Records an analytics event, then posts APP_ON_LOW_STORAGE with a null argument for
            // other bus listeners.
            eventManager.get().collectEvent("OnLowStorage",
                    String.format(Locale.US, "%s", (int) Math.floor(freeSpace / occupied)), null, null, 5);

            bus.post(MessageBusUtils.createOneArg(BusMessageType.APP_ON_LOW_STORAGE,
                    null));
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        FileLog.v(TAG, "handle message %s", message);

        // This first switch only extracts the originating request. Low memory clears the cache and
        // leaves request null, so it ends with false.
        BusMessageType type = MessageBusUtils.getType(message, TAG);
        RequestBase request = null;

        switch (type) {
            case SERVER_ACTION_RESULT: {
                // A result message carries the response, and the request is taken from its owner.
                ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                request = response.getOwner();
                break;
            }
            case SERVER_ACTION_REMOVED: {
                request = MessageBusUtils.getArg(message, RequestBase.class);
                break;
            }
            case SERVER_ACTION_FAILURE: {
                // For failures the request sits at argument index 0.
                request = MessageBusUtils.getArg(message, RequestBase.class, 0);
                break;
            }
            case APP_ON_LOW_MEMORY: {
                // The cache can still be null if no download has been requested yet.
                if (bitmapCache != null) {
                    bitmapCache.evictAll();
                }
                break;
            }
        }

        // Only messages whose request URL matches a live task are consumed. Others return false so
        // other handlers may take them.
        if (request != null
                && !TextUtils.isEmpty(request.getUrl())) {
            ImageDownloadTask task = urlToTask.get(request.getUrl());
            if (task != null) {
                switch (type) {
                    case SERVER_ACTION_RESULT: {
                        ResponseBase response = MessageBusUtils.getArg(message, ResponseBase.class);
                        // Only a ContentApiResponse carries the content stream. Any other response
                        // type for a tracked URL falls through to false.
                        if (response instanceof ContentApiResponse) {

                            ContentApiRequest originRequest = ((ContentApiResponse) response).getOwner();
                            // Confirms that the response's own request targets this task's URL
                            // before decoding.
                            if (originRequest.getUrl().equals(task.url)) {
                                onDownloadSuccess(task, (ContentApiResponse) response);
                                return true;
                            }
                        }
                        break;
                    }
                    case SERVER_ACTION_REMOVED: {
                        RequestBase origin = MessageBusUtils.getArg(message, RequestBase.class);
                        // The task decides whether removal or failure was handled, and its boolean
                        // becomes the handler's result.
                        return task.onDownloadFailed(origin);
                    }
                    case SERVER_ACTION_FAILURE: {
                        RequestBase origin = MessageBusUtils.getArg(message, RequestBase.class, 0);
                        return task.onDownloadFailed(origin);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Decode the downloaded content into a bitmap, put it to the task cache and notify task listeners.
     */
    private void onDownloadSuccess(@NonNull ImageDownloadTask task, @Nullable ContentApiResponse response) {
        FileLog.v(TASK_TAG, "Success download %s", task.url);
        // The null-response and missing-stream paths notify listeners with null directly, instead
        // of going through task.onComplete.
        if (response == null) {
            task.downloading = false;
            for (BitmapCallback listener : task.listeners) {
                listener.onLoaded(null);
            }
            return;
        }

        InputStream content = response.content;
        if (content == null) {
            FileLog.v(TASK_TAG, "Not found stream for resource: %s", task.url);
            task.downloading = false;
            for (BitmapCallback listener : task.listeners) {
                listener.onLoaded(null);
            }
            return;
        }

        Bitmap bitmap;
        InputStream stream = content;
        try {
            FileLog.v(TASK_TAG, "Decode from stream: %s for url: %s", stream, task.url);
            // already consumed stream must be rewound or reopened from storage
            if (stream.available() == 0) {
                // A stream with mark support is rewound. A FileInputStream is closed and reopened
                // from storage by URL. Any other empty stream is decoded as-is.
                if (stream.markSupported()) {
                    stream.reset();
                } else if (stream instanceof FileInputStream) {
                    stream.close();
                    stream = task.storage.get().openStream(task.url);
                }
            }
            // decodeStream returns null for undecodable data. Turning that into an IOException
            // sends it down the same failure path, onComplete(null).
            bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                throw new IOException("Can't decode an image from url: " + task.url);
            }
            // The LRU cache may evict older bitmaps so the total stays within
            // MAX_BITMAP_CACHE_SIZE.
            task.bitmapCache.put(task.url, bitmap);
            FileLog.v(TASK_TAG, "Put bitmap to bitmapCache url %s with size %s", task.url,
                    bitmap.getByteCount() / 1024);
        } catch (IOException e) {
            FileLog.e(TASK_TAG, e, "Error when decode bitmap from stream. For url: %s", task.url);
            // The return still runs the finally block, so streams are closed before this method
            // returns.
            task.onComplete(null);
            return;
        } finally {
            try {
                // stream differs from content only when it was reopened from storage, so both are
                // closed in that case. content is always closed.
                if (stream != null && stream != content) {
                    stream.close();
                }
                content.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after finally, so listeners see the result only after the streams are closed.
        task.onComplete(bitmap);
    }

    /**
     * Download and add callback to task. If task not exist, it is created and started.
     */
    @Override
    public final void download(@NonNull final String url, @NonNull final BitmapCallback callback,
                               @Nullable String tag) {
        // From another thread, the request is wrapped in a DownloadRunnable and posted, so
        // urlToTask and listeners are only touched on the dispatcher.
        if (!apiManager.getDispatcher().isCurrentThread()) {
            apiManager.getDispatcher().post(new DownloadRunnable(this, url, callback, tag));
            return;
        }
        // An existing task for the URL is reused, so concurrent callers share one download and
        // each callback gets its result.
        ImageDownloadTask task = urlToTask.get(url);
        if (task == null) {
            if (bitmapCache == null) {
                bitmapCache = new LruCache<String, Bitmap>(MAX_BITMAP_CACHE_SIZE) {
                    @Override
                    protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                        // Weights entries in KB. A 1000x1000 ARGB_8888 bitmap (4,000,000 bytes)
                        // counts as 3906 of the 5120 budget.
                        return value.getByteCount() / 1024;
                    }
                };
            }

            task = new ImageDownloadTask(url, bitmapCache, cache);
            urlToTask.put(url, task);
            // Clears the map entry when the task notifies its listeners, whether or not a bitmap
            // was loaded, so a later request builds a fresh task.
            task.listeners.add(new BitmapCallback() {
                @Override
                public void onLoaded(@Nullable Bitmap bitmap) {
                    urlToTask.remove(url);
                }
            });
        }
        // The caller's callback is added to both new and reused tasks.
        task.listeners.add(callback);
        try {
            // The return value is ignored here; the bitmap reaches the caller only through the
            // callback.
            task.loadBitmap(factory, actionExecutor.get(), apiManager);
        } catch (Exception ex) {
            // Failures while starting are handed to DebugUtils.safeThrow along with the url and
            // tag.
            DebugUtils.safeThrow(TAG, ex, "Failed init download %s for %s", url, tag);
        }
    }

    /**
     * Each downloaded bitmap is kept in bitmapCache. If bitmap not exist, its download is started.
     */
    @Override
    public final Bitmap getBitmap(@Nullable final String url, @Nullable String tag) {
        if (!apiManager.getDispatcher().isCurrentThread()) {
            // Unlike download it cannot re-post itself, because it must return a value
            // synchronously.
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        if (url == null) {
            return null;
        }

        // A cache hit returns at once, without creating or touching any task.
        Bitmap bitmap = bitmapCache != null ? bitmapCache.get(url) : null;
        if (bitmap != null) {
            return bitmap;
        }

        FileLog.e(TAG, "Not found bitmap in cache in %s. All current urls for download: %s",
                url, Arrays.toString(urlToTask.keySet().toArray()));

        // The same task is reused or created as in download, but no caller callback is attached,
        // so this call is never notified.
        ImageDownloadTask task = urlToTask.get(url);
        if (task == null) {
            if (bitmapCache == null) {
                bitmapCache = new LruCache<String, Bitmap>(MAX_BITMAP_CACHE_SIZE) {
                    @Override
                    protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                        return value.getByteCount() / 1024;
                    }
                };
            }

            task = new ImageDownloadTask(url, bitmapCache, cache);
            urlToTask.put(url, task);
            task.listeners.add(new BitmapCallback() {
                @Override
                public void onLoaded(@Nullable Bitmap bitmap) {
                    urlToTask.remove(url);
                }
            });
        }
        try {
            // Whatever loadBitmap returns is passed back. Null means the bitmap is not available
            // at this moment.
            return task.loadBitmap(factory, actionExecutor.get(), apiManager);
        } catch (Exception ex) {
            DebugUtils.safeThrow(TAG, ex, "Failed init download %s for %s", url, tag);
        }
        return null;
    }

    /**
     * Each new started task saved in batchTask map and after send bus message about complete or fail task.
     */
    @Nullable
    @Override
    public final String downloadBatch(@NonNull List<String> urls) {
        if (!apiManager.getDispatcher().isCurrentThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        // An empty list returns null, the same value as "all bitmaps present", so the caller has
        // no batch to wait for.
        if (urls == null
                || urls.isEmpty()) {
            FileLog.v(TAG, "Urls is empty");
            return null;
        }

        String uuid = UUID.randomUUID().toString();
        // Regenerates until the id is not in use, so two pending batches never share an entry in
        // batchTasks.
        while (batchTasks.containsKey(uuid)) {
            String newUUID = UUID.randomUUID().toString();
            FileLog.v(TAG, "Found duplicate uuid %s, generate new: %s", newUUID);
            uuid = newUUID;
        }

        FileLog.v(TAG, "Start downloading task %s for urls %s", uuid, Arrays.toString(urls.toArray()));

        boolean allBitmapExists = true;
        for (final String url : urls) {
            // Non-short-circuit &= still calls addToBatch for every URL after a false. With [a
            // cached, b missing] this gives true & false = false, so the uuid is returned.
            allBitmapExists &= addToBatch(url, uuid);
        }
        // A uuid is returned only when at least one URL was not immediately available. Its outcome
        // later arrives as NOTIFY_DOWNLOAD_BATCH.
        return allBitmapExists
                ? null
                : uuid;
    }

    /**
     * Returns true when the URL is empty or loadBitmap already yields a bitmap. It returns false
     * when the bitmap is pending or starting the download throws.
     */
    private boolean addToBatch(@NonNull final String url, @NonNull final String batchId) {
        // Empty URLs are skipped and count as present, so they never hold a batch open.
        if (TextUtils.isEmpty(url)) {
            FileLog.v(TAG, "Url for %s empty", batchId);
            return true;
        }

        ImageDownloadTask task = urlToTask.get(url);
        if (task == null) {
            if (bitmapCache == null) {
                bitmapCache = new LruCache<String, Bitmap>(MAX_BITMAP_CACHE_SIZE) {
                    @Override
                    protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                        return value.getByteCount() / 1024;
                    }
                };
            }

            task = new ImageDownloadTask(url, bitmapCache, cache);
            urlToTask.put(url, task);
            task.listeners.add(new BitmapCallback() {
                @Override
                public void onLoaded(@Nullable Bitmap bitmap) {
                    urlToTask.remove(url);
                }
            });
        }
        if (task == null) {
            FileLog.e(TAG, "Can't download %s for %s", url, batchId);
            return true;
        }

        // The list is created with the batch's first URL.
        List<ImageDownloadTask> currentBatchTasks = batchTasks.get(batchId);
        if (currentBatchTasks == null) {
            currentBatchTasks = new ArrayList<>(4);
            batchTasks.put(batchId, currentBatchTasks);
        }

        // A duplicated URL adds the same task twice. Each of its two callbacks then removes one
        // occurrence.
        currentBatchTasks.add(task);

        final ImageDownloadTask finalTask = task;
        BitmapCallback batchCallback = new BitmapCallback() {
            @Override
            public void onLoaded(@Nullable Bitmap bitmap) {

                boolean bitmapLoaded = bitmap != null;
                // One failed image ends the whole batch. The entry is removed and FALSE is posted,
                // so later successes find no list and post nothing.
                if (!bitmapLoaded) {
                    batchTasks.remove(batchId);
                    bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                            new Object[]{batchId, Boolean.FALSE}));
                } else {
                    List<ImageDownloadTask> currentBatchTasks = batchTasks.get(batchId);
                    if (currentBatchTasks != null) {
                        if (!currentBatchTasks.remove(finalTask)) {
                            FileLog.e(TAG, "Not found %s in %s", finalTask.url, batchId);
                        } else {
                            FileLog.v(TAG, "Remove %s from %s queue", finalTask.url, batchId);
                        }

                        // TRUE is posted once the last pending task of this batch has loaded.
                        if (currentBatchTasks.isEmpty()) {
                            bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                                    new Object[]{batchId, Boolean.TRUE}));
                        }
                    }
                }
            }
        };
        task.listeners.add(batchCallback);

        try {
            // A non-null bitmap means this URL is already available. The batch callback stays
            // attached to the task either way.
            return task.loadBitmap(factory, actionExecutor.get(), apiManager) != null;
        } catch (Exception ex) {
            DebugUtils.safeThrow(TAG, ex, "Failed init download %s for %s", url, batchId);
            return false;
        }
    }
}
