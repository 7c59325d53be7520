/*
 * Turns image download results into one outcome per batch on the manager's message bus. The
 * manager's batchTasks map, from batch id to its pending task list, is shared by every listener of
 * that batch, and each listener removes only its own task.
 */
package images;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;
import ru.pelraro.lanrabex.storage.download.ImageDownloadTask;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerImpl;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Tracks one member task of a download batch. One failed member drops the whole batch and posts
 * {batchId, FALSE}; the member that completes the batch posts {batchId, TRUE}.
 */
public class BatchDownloadListener implements ImageDownloadCallback {

    @NonNull
    public final NotifyDownloadManagerImpl manager;

    @NonNull
    public final String batchId;

    @NonNull
    public final ImageDownloadTask task;

    public BatchDownloadListener(@NonNull final NotifyDownloadManagerImpl manager,
                                 @NonNull final String batchId,
                                 @NonNull final ImageDownloadTask task) {
        this.manager = manager;
        this.batchId = batchId;
        this.task = task;
    }

    @Override
    public void onBitmapLoaded(@Nullable final Bitmap bitmap) {
        if (bitmap == null) {
            // Removing the entry makes only the first failure post; later failures of the same
            // batch find nothing to remove.
            if (manager.batchTasks.remove(batchId) != null) {
                manager.bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                        new Object[]{batchId, Boolean.FALSE}));
            }
            return;
        }
        // Later successes of a dropped batch find no list and post nothing.
        final List<ImageDownloadTask> tasks = manager.batchTasks.get(batchId);
        if (tasks == null) {
            return;
        }
        // A task missing from the list is logged, but the empty check below still runs.
        if (!tasks.remove(task)) {
            FileLog.e("BatchDownloadListener", "Not found %s in %s", task.url, batchId);
        }
        // For a batch of three tasks, the third success empties the list, so that listener removes
        // the entry and posts the success.
        if (tasks.isEmpty()) {
            manager.batchTasks.remove(batchId);
            manager.bus.post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_DOWNLOAD_BATCH,
                    new Object[]{batchId, Boolean.TRUE}));
        }
    }
}
