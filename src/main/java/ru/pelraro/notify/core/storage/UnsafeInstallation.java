package ru.pelraro.notify.core.storage;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random installation id kept in plain text in the app's files folder, with the application id
 * it was made for on the second line. An id made for another application id is replaced.
 */
public final class UnsafeInstallation {

    private static final String FILE_NAME = "LANRABEX_INSTALLATION";

    private UnsafeInstallation() {
    }

    public static boolean hasInstallation(@NonNull Context context) {
        return file(context).exists();
    }

    public static synchronized void reset(@NonNull Context context) {
        //noinspection ResultOfMethodCallIgnored
        file(context).delete();
    }

    /**
     * @param applicationId the application id the installation belongs to, or null for any
     */
    @NonNull
    public static synchronized String id(@NonNull Context context, @Nullable String applicationId) {
        File file = file(context);
        String[] stored = read(file);
        String storedAppId = stored.length > 1 ? stored[1] : "";
        if (stored.length > 0 && !TextUtils.isEmpty(stored[0])
                && (applicationId == null || applicationId.equals(storedAppId))) {
            return stored[0];
        }
        String id = UUID.randomUUID().toString();
        write(file, id + "\n" + (applicationId == null ? storedAppId : applicationId));
        return id;
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static String[] read(File file) {
        if (!file.exists()) {
            return new String[0];
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int length = in.read(bytes);
            return new String(bytes, 0, Math.max(length, 0), StandardCharsets.UTF_8).split("\n", -1);
        } catch (IOException e) {
            return new String[0];
        }
    }

    private static void write(File file, String content) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to store installation id", e);
        }
    }
}
