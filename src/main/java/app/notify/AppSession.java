/*
 * Holds one app session. Construction stamps a System.nanoTime start. getSessionId asks the lazy
 * generator for an id only on its first call and keeps it in the public field, and getDuration
 * derives elapsed time from the stamp.
 */
package app.notify;

import androidx.annotation.NonNull;

import dagger.Lazy;

import ru.pelraro.notify.core.utils.SessionIdGenerator;

public class AppSession {
	public final long startTimeNanos;
	public final Lazy<SessionIdGenerator> sessionIdGenerator;
	public String sessionId;
	public final boolean foreground;

	public AppSession(@NonNull final Lazy<SessionIdGenerator> sessionIdGenerator, final boolean foreground) {
		this.sessionIdGenerator = sessionIdGenerator;
		this.foreground = foreground;
		this.startTimeNanos = System.nanoTime();
	}

	public String getSessionId() {
		if (sessionId == null) {
			sessionId = sessionIdGenerator.get().generateId();
		}
		return sessionId;
	}

	// Elapsed time since the session started, in milliseconds
	public long getDuration() {
		final long diff = System.nanoTime() - startTimeNanos;
		if (diff < 0) {
			throw new IllegalArgumentException("Diff can't be less than zero");
		}
		// Integer division truncates, so 1,999,999 ns reports 1 ms.
		return diff / 1_000_000;
	}

	@Override
	public String toString() {
		// Calls getDuration, so each toString reads the clock again.
		return "AppSession{" + "foreground=" + foreground + ", duration=" + getDuration() + '}';
	}
}
