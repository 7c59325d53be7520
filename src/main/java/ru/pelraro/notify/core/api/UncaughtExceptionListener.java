package ru.pelraro.notify.core.api;

/**
 * Told about an exception that no library thread caught, before the default handler runs.
 */
public interface UncaughtExceptionListener {
    void onUncaughtException(Thread thread, Throwable throwable);
}
