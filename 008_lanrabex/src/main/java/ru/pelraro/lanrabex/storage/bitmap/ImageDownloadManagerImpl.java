/*
 * Coordinates bitmap downloads keyed by URL, with all state touched on the API dispatcher thread.
 * downloadImage and downloadBatch find or create one ImageDownloadTask per URL in the tasks map,
 * attach callbacks and call startLoading, which serves the bitmap from the shared LRU cache or
 * content storage, or else executes a network content request. Network outcomes arrive later
 * through the message bus: initialize() subscribes this handler, and handleMessage matches
 * results, removals and failures to the pending task by URL, decodes the stream and notifies the
 * task's callbacks. The batches map records which tasks each batch id still waits for, and a bus
 * message announces when a batch finishes.
 */
package ru.pelraro.lanrabex.storage.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.instance.ContentRequest;
import ru.pelraro.lanrabex.instance.RequestFactory;
import ru.pelraro.lanrabex.response.StreamResponse;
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

public final class ImageDownloadManagerImpl
        implements ImageDownloadManager, MessageHandler {

    /**
     * At most one task per URL. Each new task gets a first callback that removes its entry as soon
     * as the task reports, so a later request for the same URL builds a fresh task.
     */
    final Map<String, ImageDownloadTask> tasks = new HashMap<>();
    /**
     * Maps a batch id to the tasks of that batch that were still pending when enqueued. An entry
     * is removed, and the outcome posted, when its list empties or any of its tasks delivers null.
     */
    final Map<String, List<ImageDownloadTask>> batches = new HashMap<>();

    /**
     * Resolved on each startLoading call through get(), not at construction.
     */
    Lazy<ActionExecutor> executorProvider;
    RequestFactory requestBuilder;
    MessageBus messageBus;
    /**
     * Static, so every manager instance and every task share one cache. It is created on first
     * task creation by whichever of the three creation paths runs first.
     */
    static LruCache<String, Bitmap> bitmapCache;

    Lazy<ContentStorage> storageProvider;
    ApiManager apiManager;

    @Inject
    public ImageDownloadManagerImpl(@NonNull final Lazy<ActionExecutor> executor,
                                    @NonNull final RequestFactory requestBuilder,
                                    @NonNull final MessageBus messageBus,
                                    @NonNull final Lazy<ContentStorage> storage,
                                    @NonNull final ApiManager apiManager) {
        this.executorProvider = executor;
        this.requestBuilder = requestBuilder;
        this.messageBus = messageBus;
        this.storageProvider = storage;
        this.apiManager = apiManager;
    }

    /**
     * Without this subscription no network result, removal or failure ever reaches a task, and
     * tasks waiting on the network never report.
     */
    public final void initialize() {
        messageBus.register(Arrays.asList(
                 BusMessageType.SERVER_ACTION_FAILURE,
                BusMessageType.SERVER_ACTION_REMOVED,
                BusMessageType.SERVER_ACTION_RESULT
            ), this);
    }

    @Override
    public final boolean handleMessage(@NonNull final Message msg) {
        FileLog.v("NotifyDownloadManagerImpl", "handle message %s", msg);

        final BusMessageType type = MessageBusUtils.getType(msg, "NotifyDownloadManagerImpl");
        // Each message type carries its request differently: a result holds a response whose owner
        // is the request, a removal holds the request itself, and a failure holds it at argument
        // index 0.
        RequestBase request = null;
        switch (type) {
            case SERVER_ACTION_RESULT:
                request = MessageBusUtils.getArg(msg, ResponseBase.class).getOwner();
                break;

            case SERVER_ACTION_REMOVED:
                request = MessageBusUtils.getArg(msg, RequestBase.class);
                break;

            case SERVER_ACTION_FAILURE:
                request = MessageBusUtils.getArg(msg, RequestBase.class, 0);
                break;
        }

        // Returning false marks the message as not handled here, so requests without a URL are
        // left alone.
        if (request == null || TextUtils.isEmpty(request.getUrl())) {
            return false;
        }

        final ImageDownloadTask task;
        // Only URLs with a pending task in this manager are handled; anything else is left for
        // other handlers.
        if ((task = tasks.get(request.getUrl())) == null) {
            return false;
        }

        switch (type) {
            case SERVER_ACTION_RESULT:
                final ResponseBase response = MessageBusUtils.getArg(msg, ResponseBase.class);
                // Only stream responses carry image data; other response types for the same URL
                // are ignored.
                if (!(response instanceof StreamResponse)) {
                    return false;
                }

                // Confirms the response's owning request targets exactly this task's URL before
                // consuming the stream.
                if (!((ContentRequest) ((StreamResponse)response)
                        .getOwner())
                        .getUrl()
                        .equals(task.url)) {
                    return false;
                }
                FileLog.v("NotifyImageDownloadTask", "Success download %s", task.url);

                final StreamResponse streamResponse = (StreamResponse) response;
                if (streamResponse == null) {
                    task.loading = false;
                    for (ImageDownloadCallback callback : task.callbacks) {
                        callback.onBitmapLoaded(null);
                    }
                } else {
                    InputStream stream;
                    // A response without a stream fails every waiting callback with null, and the
                    // message still counts as handled.
                    if ((stream = streamResponse.stream) == null) {
                        FileLog.v("NotifyImageDownloadTask", "Not found stream for resource: %s", task.url);

                        task.loading = false;
                        for (ImageDownloadCallback callback : task.callbacks) {
                            callback.onBitmapLoaded(null);
                        }

                        return true;
                    }

                    Bitmap bitmap;
                    try {
                        InputStream source = stream;
                        FileLog.v("NotifyImageDownloadTask",
                                "Decode from stream: %s for url: %s", source, task.url);
                        try {
                            // A consumed stream is rewound or reopened from the storage
                            if ((source).available() == 0) {
                                if ((source).markSupported()) {
                                    (source).reset();
                                } else if (source instanceof FileInputStream) {
                                    (source).close();
                                    // The reopened stream comes from the task's own storage, read
                                    // by the same URL.
                                    source = task.storage.get().openInputStream(task.url);
                                }
                            }
                            // A successful decode is cached so the next startLoading for this URL
                            // returns it without any request. A null decode is turned into an
                            // IOException so it shares the failure path below.
                            if ((bitmap = BitmapFactory.decodeStream(source)) != null) {
                                task.cache.put(task.url, bitmap);
                            } else {
                                throw new IOException("Can't decode an image from url: " + task.url);
                            }
                        } finally {
                            // Closes the response stream and, if it was replaced by a reopened
                            // storage stream, that one too.
                            try {
                                (stream).close();
                                if (source != stream) {
                                    (source).close();
                                }
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (final IOException e) {
                        FileLog.e("NotifyImageDownloadTask",
                                e, "Error when decode bitmap from stream. For url: %s", task.url);
                        // A decode failure reaches callbacks as null, which also removes the task
                        // from the map and fails any batch waiting on it.
                        task.notifyLoaded(null);
                        return true;
                    }
                    // Runs the map-removal callback first, then the callers' callbacks in the
                    // order they were added.
                    task.notifyLoaded(bitmap);
                }

                return true;

            case SERVER_ACTION_REMOVED:
                // onRequestFailed checks that the request is a ContentRequest for this URL and
                // otherwise reports the message as unhandled.
                return task.onRequestFailed(MessageBusUtils.getArg(msg, RequestBase.class));

            case SERVER_ACTION_FAILURE:
                return task.onRequestFailed(MessageBusUtils.getArg(msg, RequestBase.class, 0));

            default:
                break;
        }

        return false;
    }

    /**
     * When called off the dispatcher thread, the body is posted to the dispatcher; the posted
     * Runnable re-posts itself if it still finds itself on another thread. Both branches then do
     * the same find-or-create-and-start work.
     */
    @Override
    public final void downloadImage(@NonNull final String url,
                                    @NonNull final ImageDownloadCallback bitmapCallback,
                                    @Nullable final String owner) {
        if (!apiManager.getDispatcher().isCurrentThread()) {
            apiManager
                    .getDispatcher()
                    .post(new Runnable() {
                        @Override
                        public final void run() {
                            if (!apiManager.getDispatcher().isCurrentThread()) {
                                apiManager
                                        .getDispatcher()
                                        .post(this);
                                return;
                            } else {
                                ImageDownloadTask task;
                                if ((task = tasks.get(url)) == null) {
                                    if (bitmapCache == null) {
                                        bitmapCache = new LruCache<String, Bitmap>(5 * 1024) { // 5 MiB, sizes are in KiB

                                            @Override
                                            protected final int sizeOf(@NonNull final String url,
                                                                       @NonNull final Bitmap bitmap) {
                                                return bitmap.getByteCount() / 1024;
                                            }
                                        };
                                    }
                                    // The task shares the static cache and the lazy storage
                                    // provider, so reopening a storage stream never needs this
                                    // manager.
                                    task = new ImageDownloadTask(url, bitmapCache, storageProvider);
                                    tasks.put(url, task);

                                    final ImageDownloadCallback removeCallback =
                                            new ImageDownloadCallback() {
                                        @Override
                                        public final void onBitmapLoaded(@Nullable final Bitmap bitmap) {
                                            tasks.remove(url);
                                        }
                                    };
                                    // Added before any caller callback, so the map entry is gone
                                    // before callers are notified.
                                    task.callbacks.add(removeCallback);
                                }
                                // A second request for a URL already loading just appends its
                                // callback; startLoading then returns early because the task is
                                // still loading.
                                task.callbacks.add(bitmapCallback);
                                try {
                                    task.startLoading(requestBuilder, executorProvider.get(), apiManager);
                                } catch (final Exception e) {
                                    DebugUtils.safeThrow(
                                            "NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, owner);
                                    return;
                                }
                            }
                        }
                    });
        } else {
            // Same find-or-create logic as the posted branch, run directly because the caller is
            // already on the dispatcher.
            ImageDownloadTask task;
            if ((task = tasks.get(url)) == null) {
                if (bitmapCache == null) {
                    bitmapCache = new LruCache<String, Bitmap>(5 * 1024) { // 5 MiB, sizes are in KiB

                        @Override
                        protected final int sizeOf(@NonNull final String url,
                                                   @NonNull final Bitmap bitmap) {
                            return bitmap.getByteCount() / 1024;
                        }
                    };
                }
                task = new ImageDownloadTask(url, bitmapCache, storageProvider);
                tasks.put(url, task);

                final ImageDownloadCallback removeCallback =
                        new ImageDownloadCallback() {
                    @Override
                    public final void onBitmapLoaded(@Nullable final Bitmap bitmap) {
                        tasks.remove(url);
                    }
                };
                // Added first, so the task leaves the map before the caller's callback runs.
                task.callbacks.add(removeCallback);
            }
            task.callbacks.add(bitmapCallback);
            try {
                // May deliver synchronously: on a cache or storage hit, the callbacks run before
                // this call returns.
                task.startLoading(requestBuilder, executorProvider.get(), apiManager);
            } catch (final Exception e) {
                // startLoading throws, for example, on an empty URL after failing every callback
                // with null; the error is routed through DebugUtils.safeThrow instead of reaching
                // the caller.
                DebugUtils.safeThrow(
                        "NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, owner);
            }
        }
    }

    /**
     * Returns null when nothing is left to wait for, otherwise a batch id. For example, with ["a",
     * "b"] where "a" is cached and "b" needs the network, "a" yields true and "b" false, so the id
     * is returned and batches maps it to [task b]. When b delivers a bitmap, NOTIFY_DOWNLOAD_BATCH
     * is posted with that id and TRUE.
     */
    @Nullable
    @Override
    public final String downloadBatch(@NonNull final List<String> resources) {
        if (!apiManager.getDispatcher().isCurrentThread()) {
            // tasks and batches are plain HashMaps, so they are only touched from the dispatcher
            // thread.
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        // An empty list starts nothing and returns null, the same result as a fully satisfied
        // batch.
        if (resources.isEmpty()) {
            FileLog.v("NotifyDownloadManagerImpl", "Urls is empty");
            return null;
        }

        // Draws new random ids until one is not already a key in batches, so two live batches
        // never share an id.
        String uuid = UUID.randomUUID().toString();
        while (batches.containsKey(uuid)) {
            uuid = UUID.randomUUID().toString();
            FileLog.v("NotifyDownloadManagerImpl", "Found duplicate uuid %s, generate new: %s", uuid);
        }

        FileLog.v("NotifyDownloadManagerImpl", "Start downloading task %s for urls %s",
                uuid, Arrays.toString(resources.toArray()));

        boolean success = true;

        for (String res : resources) {
            // The non-short-circuit &= enqueues every URL even after one has returned false.
            success &= enqueueUrl(res, uuid);
        }

        return success ? null : uuid;
    }

    /**
     * Returns true when the URL needs no tracking: it is empty, or startLoading returned a bitmap
     * at once. Returns false when the task is pending and was queued under the batch id, or when
     * starting it threw.
     */
    private boolean enqueueUrl(@NonNull final String url, @NonNull final String uuid) {
        if (TextUtils.isEmpty(url)) {
            FileLog.v("NotifyDownloadManagerImpl", "Url for %s empty", uuid);
            return true;
        }

        ImageDownloadTask task;
        if ((task = tasks.get(url)) == null) {
            if (bitmapCache == null) {
                bitmapCache = new LruCache<String, Bitmap>(5 * 1024) { // 5 MiB, sizes are in KiB

                    @Override
                    protected int sizeOf(@NonNull final String url, @NonNull final Bitmap bitmap) {
                        return bitmap.getByteCount() / 1024;
                    }
                };
            }
            task = new ImageDownloadTask(url, bitmapCache, storageProvider);
            tasks.put(url, task);

            final ImageDownloadCallback removeCallback = new ImageDownloadCallback() {
                @Override
                public void onBitmapLoaded(@Nullable final Bitmap bitmap) {
                    tasks.remove(url);
                }
            };
            task.callbacks.add(removeCallback);
        }

        if (task == null) {
            FileLog.e("NotifyDownloadManagerImpl", "Can't download %s for %s", url, uuid);
            return true;
        }

        final ImageDownloadTask finalTask = task;
        // On null, the whole batch is dropped and FALSE is posted; callbacks of its other tasks
        // then find no queue and do nothing. On a bitmap, this task leaves the queue, and the
        // batch reports TRUE once the queue is empty.
        final ImageDownloadCallback callback = new ImageDownloadCallback() {
            @Override
            public void onBitmapLoaded(@Nullable final Bitmap bitmap) {
                final ImageDownloadTask task = finalTask;

                if (bitmap == null) {
                    batches.remove(uuid);

                    messageBus.post(MessageBusUtils.createMultipleArgs(
                             BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                             uuid,
                            Boolean.FALSE
                    ));

                    return;
                }

                final List<ImageDownloadTask> queue;
                if ((queue = batches.get(uuid)) != null) {
                    // remove() matches by URL through ImageDownloadTask.equals and drops one
                    // entry. A URL listed twice adds two callbacks and two entries, and each
                    // callback removes one.
                    if (!queue.remove(task)) {
                        FileLog.e("NotifyDownloadManagerImpl", "Not found %s in %s", task.url, uuid);
                    } else {
                        FileLog.v("NotifyDownloadManagerImpl", "Remove %s from %s queue", task.url, uuid);
                    }

                    if (queue.isEmpty()) {
                        batches.remove(uuid);
                        messageBus.post(MessageBusUtils.createMultipleArgs(
                             BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                             uuid,
                            Boolean.TRUE
                        ));
                    }
                }
            }
        };
        // Registered before startLoading so that a synchronous cache or storage hit still reaches
        // it; at that moment no queue exists yet, so it does nothing.
        task.callbacks.add(callback);

        try {
            // A non-null bitmap means every callback has already run, so the URL needs no queue
            // entry.
            if (task.startLoading(
                    requestBuilder, executorProvider.get(), apiManager) != null) {
                return true;
            }
        } catch (final Exception e) {
            DebugUtils.safeThrow(
                    "NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, uuid);
            // A start failure makes downloadBatch return the id even though this URL was never
            // queued.
            return false;
        }

        // Only a task that is still pending joins the batch queue.
        List<ImageDownloadTask> queue;
        if ((queue = batches.get(uuid)) == null) {
            // The first pending URL of a batch creates its queue.
            queue = new ArrayList<>(4);
            batches.put(uuid, queue);
        }
        queue.add(task);
        return false;
    }
}
