/*
 * Holds one app session: whether it is foreground, its start moment from System.nanoTime, and an
 * id that starts null and is filled in later through the lazily created generator it carries.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.notify.core.utils.SessionIdGenerator;

public class AppSession {

    public final boolean foreground;
    public final long startTime;

    @NonNull public final Lazy<SessionIdGenerator> sessionIdGenerator;
    @Nullable public String id;

    AppSession(@NonNull Lazy<SessionIdGenerator> sessionIdGeneratorLazy, boolean isForeground) {
        sessionIdGenerator = sessionIdGeneratorLazy;
        foreground = isForeground;
        startTime = System.nanoTime();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AppSession{");
        builder.append("foreground=");
        builder.append(foreground);
        builder.append(", duration=");
        // Elapsed time is reported in milliseconds, so a diff of 2,500,000,000 ns prints as
        // duration=2500; a negative diff throws instead of printing.
        final long diff = System.nanoTime() - startTime;
        if (diff < 0) {
            throw new IllegalArgumentException("Diff can't be less than zero");
        }
        builder.append(diff / 1000000);
        builder.append('}');
        return builder.toString();
    }
}
