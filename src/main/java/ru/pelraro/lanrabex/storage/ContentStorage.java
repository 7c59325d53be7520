/*
 * Key-addressed content streams. Opening for reading or editing may return null, and an editor can
 * write, read back or abort its changes.
 */
package ru.pelraro.lanrabex.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public interface ContentStorage {

    @Nullable
    InputStream openInput(@NonNull String key);

    @Nullable
    ContentEditor openEditor(@NonNull String key);

    interface ContentEditor {

        OutputStream newOutputStream();

        @Nullable
        InputStream newInputStream();

        void abort();
    }
}
