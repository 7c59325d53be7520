package images;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.storage.bitmap.ImageDownloadCallback;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerImpl;

/**
 * Added once, when a task is created. It unmaps the url when the task reports a result, so a later
 * request for the same url starts a new task.
 */
public class TaskDownloadListener implements ImageDownloadCallback {

    @NonNull
    public final NotifyDownloadManagerImpl manager;

    @NonNull
    public final String url;

    public TaskDownloadListener(@NonNull final NotifyDownloadManagerImpl manager, @NonNull final String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void onBitmapLoaded(@Nullable final Bitmap bitmap) {
        manager.urlToTask.remove(url);
    }
}
