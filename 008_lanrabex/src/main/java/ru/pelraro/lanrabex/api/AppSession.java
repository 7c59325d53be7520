package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.notify.core.utils.SessionIdGenerator;

/**
 * Session is a period of active usage inside the application,
 * spent either in foreground or in background.
 * <p/>
 * A foreground session is completed after 30 minutes and a background session after 1 hour;
 * after that a new session starts.
 */
public final class AppSession {
    /**
     * Factory of user session identifiers
     */
    public final Lazy<SessionIdGenerator> sessionIdGenerator;
    /**
     * Session start time (measured by monotonous clock)
     */
    public final long startTimeNanos;
    /**
     * Flag of foreground mode
     */
    public final boolean foreground;
    /**
     * ID of the session (generated when the app open event is collected)
     */
    @Nullable
    public String id;

    /**
     * The start time comes from a monotonic clock, so only differences within the same process run
     * mean anything. The id stays null until the first app-open transition fills it in.
     */
    AppSession(@NonNull Lazy<SessionIdGenerator> sessionIdGenerator, boolean foreground) {
        this.sessionIdGenerator = sessionIdGenerator;
        this.foreground = foreground;

        startTimeNanos = System.nanoTime();
    }

    @Override
    public final String toString() {
        // Duration is printed in milliseconds. For example, a difference of 2,500,000,000 ns
        // prints as 2500.
        final StringBuilder sb = new StringBuilder("AppSession{");
        sb.append("foreground=").append(foreground);
        sb.append(", duration=");
        long diffNanos = System.nanoTime() - startTimeNanos;
        // A negative difference throws rather than printing, so logging a session can fail.
        if (diffNanos < 0L) {
            throw new IllegalArgumentException("Diff can't be less than zero");
        }
        sb.append(diffNanos / 1000000L);
        sb.append('}');
        return sb.toString();
    }
}
