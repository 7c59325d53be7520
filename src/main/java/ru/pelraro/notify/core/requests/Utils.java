package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.FileLog;

public final class Utils {

    private Utils() {
    }

    /**
     * Hands the request to the executor; a failure is logged, never thrown.
     */
    public static void safeExecute(@NonNull String logTag, @NonNull ActionExecutor executor,
                                   @NonNull RequestBase<?> request) {
        try {
            executor.execute(request);
        } catch (RuntimeException e) {
            FileLog.e(logTag, "Failed to execute request", e);
        }
    }
}
