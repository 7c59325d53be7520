package images;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import ru.pelraro.lanrabex.storage.download.NotifyDownloadManagerImpl;

/**
 * Memory cache of decoded bitmaps. Entries are weighed in bytes, the unit of the budget that
 * NotifyDownloadManagerImpl gives, so a 200 x 200 ARGB_8888 bitmap counts as 160000.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(@NonNull final NotifyDownloadManagerImpl manager, final int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(@NonNull final String key, @NonNull final Bitmap value) {
        return value.getByteCount();
    }
}
