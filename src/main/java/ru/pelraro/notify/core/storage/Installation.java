package ru.pelraro.notify.core.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The installation id file of earlier library versions, kept in the no-backup folder.
 */
public final class Installation {

    private static final String FILE_NAME = "LANRABEX_INSTALLATION";

    private Installation() {
    }

    public static boolean hasInstallation(@NonNull Context context) {
        return new File(context.getNoBackupFilesDir(), FILE_NAME).exists();
    }
}
