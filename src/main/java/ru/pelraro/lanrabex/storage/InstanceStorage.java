/*
 * Serves ContentStorage from files. openInput reads a finished file. The editor from openEditor
 * expects newOutputStream, a write and close, then newInputStream to publish and reopen, or abort
 * to discard. ContentApiRequest.parseAnswer follows that order.
 */
package ru.pelraro.lanrabex.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;

/**
 * Disk cache of downloaded content in the instance cache folder, one file per key named by the
 * MD5 of the key. An editor writes to a temporary file that takes the key's name only when
 * newInputStream is called, so a broken download never looks cached.
 */
public class InstanceStorage implements ContentStorage {

    private static final String TAG = "InstanceStorage";

    @NonNull
    public final InstanceData instanceData;

    public InstanceStorage(@NonNull final InstanceData instanceData) {
        this.instanceData = instanceData;
    }

    @NonNull
    public final File getFile(@NonNull final String key) {
        // Hashing lets any url serve as a file name. The same key always maps to the same file.
        return new File(instanceData.getCacheFolder(), Utils.stringToMD5(key));
    }

    @Nullable
    @Override
    public InputStream openInput(@NonNull final String key) {
        final File file = getFile(key);
        // A missing path or a directory reads as not cached.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            FileLog.e(TAG, e, "Failed to open %s", file);
            return null;
        }
    }

    @NonNull
    @Override
    public ContentEditor openEditor(@NonNull final String key) {
        final File file = getFile(key);
        // The temp file lives beside the final file, so the rename in newInputStream stays within
        // one folder.
        final File temp = new File(file.getPath() + ".tmp");
        return new ContentEditor() {

            @Override
            public OutputStream newOutputStream() {
                try {
                    return new FileOutputStream(temp);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException("Can't write " + temp, e);
                }
            }

            @Nullable
            @Override
            public InputStream newInputStream() {
                // Publishing is a rename. On failure the temp file is deleted and null is
                // returned, so the caller gets no content instead of a partial file.
                if (!temp.renameTo(file)) {
                    FileLog.e(TAG, "Failed to store %s", file);
                    abort();
                    return null;
                }
                // Reading back through openInput gives the same stream a later cache hit would.
                return openInput(key);
            }

            @Override
            public void abort() {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        };
    }
}
