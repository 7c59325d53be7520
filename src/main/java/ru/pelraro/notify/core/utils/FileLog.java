package ru.pelraro.notify.core.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Writes to android.util.Log and hands each line to the LogReceiver, if one is set. The format is
 * applied only when arguments are given, so a pre-built message may contain '%'.
 */
public final class FileLog {

    @Nullable
    private static volatile LogReceiver receiver;

    private FileLog() {
    }

    public static void setLogReceiver(@Nullable LogReceiver logReceiver) {
        receiver = logReceiver;
    }

    public static void v(@NonNull String tag, @NonNull String format, Object... args) {
        write(Log.VERBOSE, tag, format(format, args), null);
    }

    public static void d(@NonNull String tag, @NonNull String format, Object... args) {
        write(Log.DEBUG, tag, format(format, args), null);
    }

    public static void e(@NonNull String tag, @NonNull String format, Object... args) {
        write(Log.ERROR, tag, format(format, args), null);
    }

    public static void e(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {
        write(Log.ERROR, tag, message, throwable);
    }

    public static void e(@NonNull String tag, @Nullable Throwable throwable, @NonNull String format, Object... args) {
        write(Log.ERROR, tag, format(format, args), throwable);
    }

    @NonNull
    private static String format(@NonNull String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    private static void write(int priority, @NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {
        Log.println(priority, tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        final LogReceiver logReceiver = receiver;
        if (logReceiver != null) {
            logReceiver.onLog(priority, tag, message, throwable);
        }
    }
}
