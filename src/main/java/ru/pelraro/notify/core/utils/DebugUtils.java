package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class DebugUtils {

    private DebugUtils() {
    }

    /**
     * Reports an internal error instead of letting it reach the caller: logs it and, once the SDK
     * has a context, posts API_INTERNAL_SILENT_EXCEPTION(Pair(thread, error)). Only in debug mode
     * is it thrown on, so faults show up during development.
     */
    public static void safeThrow(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {
        FileLog.e(tag, message, throwable);
        final ApplicationModule module = InternalFactory.getAppModule();
        final Context context = module.provideContext();
        if (context != null) {
            InternalFactory.post(context, MessageBusUtils.createOneArg(BusMessageType.API_INTERNAL_SILENT_EXCEPTION,
                    new Pair<>(Thread.currentThread(), throwable)));
        }
        if (module.provideStartConfig().isDebugMode()) {
            throw new IllegalStateException(message, throwable);
        }
    }

    public static void safeThrow(@NonNull String tag, @Nullable Throwable throwable, @NonNull String format, Object... args) {
        safeThrow(tag, args.length == 0 ? format : String.format(Locale.US, format, args), throwable);
    }

    /**
     * "thread: stack trace" of throwable, cut to maxLength characters.
     */
    @NonNull
    public static String exceptionStacktraceToString(@Nullable Throwable throwable, @Nullable Thread thread, int maxLength) {
        final StringWriter writer = new StringWriter();
        if (thread != null) {
            writer.append(thread.getName()).append(": ");
        }
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(writer));
        }
        final String trace = writer.toString();
        return trace.length() > maxLength ? trace.substring(0, maxLength) : trace;
    }
}
