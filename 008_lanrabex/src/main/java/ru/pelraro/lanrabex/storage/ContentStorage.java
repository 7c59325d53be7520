/*
 * Abstraction over content keyed by URL: read what is stored, or open an Editor that writes new
 * output, reads it back or aborts the write.
 */
package ru.pelraro.lanrabex.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

public interface ContentStorage {

    @Nullable
    InputStream openInputStream(@NonNull String url);

    @Nullable
    Editor openEditor(@NonNull String url);

    interface Editor {

        OutputStream newOutputStream();

        @Nullable
        InputStream newInputStream();

        void abort();
    }
}
