/*
 * Represents one collected event and recycles instances through a shared, bounded pool that many
 * threads can use at once, to cut allocations. Every factory (obtain, obtainWithId, fromCursor for
 * temp-table rows and fromShortCursor for perm-table rows) polls the pool first, clears the
 * recycled mark and overwrites every field, so a returned object carries nothing from its earlier
 * use. Events go back through recycle or recycleAll, after which the object may be handed out
 * again, so no reference to it may be kept. Static atomic counters track constructions, recycle
 * calls and obtains for periodic verbose logging.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.notify.core.utils.FileLog;

public class Event {

	/**
	 * FIFO queue shared by all threads, so the head is the longest-pooled event, which trimPool
	 * relies on when it checks age.
	 */
	private static final ConcurrentLinkedQueue<Event> pool = new ConcurrentLinkedQueue<>();

	/**
	 * Counts constructor calls only, so reuse from the pool does not raise it; it is logged beside
	 * obtainCount.
	 */
	private static final AtomicInteger objectCount = new AtomicInteger(0);
	private static final AtomicInteger recycleCount = new AtomicInteger(0);
	private static final AtomicInteger obtainCount = new AtomicInteger(0);

	/**
	 * Set when pooled and cleared on reuse; a second recycle while it is set throws
	 * IllegalStateException.
	 */
	private volatile boolean recycled = false;
	/**
	 * System.nanoTime() at the moment of pooling and 0 while in use; trimPool compares it with the
	 * current time to judge whether the pool head is stale.
	 */
	private volatile long recycledAtNanos = 0L;

	/**
	 * Pools as many of the given events as fit under the 1000-entry cap, in iteration order.
	 * Example: a pool size of 980 and 50 events give countToRecycle 20, so the first 20 are pooled
	 * and the other 30 are left unmarked for the garbage collector. recycleCount rises once per
	 * call, not once per event.
	 */
	static void recycleAll(@NonNull Collection<Event> events) {
		if (events == null) {
			throw new IllegalArgumentException();
		}

		int poolSize = pool.size();
		if (recycleCount.incrementAndGet() % 100 == 0) {
			FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "event object pool size: %d (total recycle count: %d)",
					poolSize, recycleCount.get()));
		}

		// Above 1000 pooled entries nothing is pooled and trimming is skipped as well.
		if (poolSize > 1000) {
			FileLog.d(Event.class.getSimpleName(), "peak object pool size reached");
			return;
		}

		int countToRecycle = events == null ? 0 : events.size();
		if (poolSize + countToRecycle > 1000) {
			countToRecycle = 1000 - poolSize;
		}

		trimPool(poolSize);

		int count = 0;
		if (events != null) {
			for (Event event : events) {
				// A twice-recycled event throws in the middle of the loop, and the events before
				// it stay pooled.
				if (event.recycled) {
					throw new IllegalStateException("Can't recycle one object twice");
				}
				count++;
				if (count <= countToRecycle) {
					event.recycled = true;
					event.recycledAtNanos = System.nanoTime();
					pool.offer(event);
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Pools one event unless the pool already holds more than 1000; the recycled check comes only
	 * after that cap test, so above the cap a repeated recycle returns quietly.
	 */
	static void recycle(@NonNull Event event) {
		if (event == null) {
			throw new IllegalArgumentException();
		}

		int poolSize = pool.size();
		if (recycleCount.incrementAndGet() % 100 == 0) {
			FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "event object pool size: %d (total recycle count: %d)",
					poolSize, recycleCount.get()));
		}

		if (poolSize > 1000) {
			FileLog.d(Event.class.getSimpleName(), "peak object pool size reached");
			return;
		}

		if (event != null) {
			if (event.recycled) {
				throw new IllegalStateException("Can't recycle one object twice");
			}
			// Trims before offering, using the size read before this event was added.
			trimPool(poolSize);

			event.recycled = true;
			event.recycledAtNanos = System.nanoTime();
			pool.offer(event);
		}
	}

	/**
	 * Shrinks the pool only when the caller's snapshot exceeds 150 and the head entry has sat
	 * there at least 30 seconds. It then polls up to poolSize − 99 entries from the head without
	 * checking their own ages; a snapshot of 200 allows up to 101 polls, leaving about 99 entries
	 * if no other thread changed the queue in the meantime.
	 */
	private static void trimPool(int poolSize) {
		if (poolSize > 150.0) {
			Event event;
			while ((event = pool.peek()) != null) {
				// 30 seconds
				if (System.nanoTime() - event.recycledAtNanos < 30000000000L) {
					break;
				}
				int toRemove;
				for (toRemove = poolSize - 100; toRemove >= 0; --toRemove) {
					if (pool.poll() == null) {
						break;
					}
				}
				// After a full inner pass toRemove is -1, so only the remaining size decides
				// whether an aged head triggers another pass.
				if (toRemove > 0 || pool.size() < 100) {
					break;
				}
			}
		}
	}

	/**
	 * Builds an event from a row of buildSelectTempEventsQuery: rowid sits at index 0, followed by
	 * the tmp_events columns in table order, so the internal column at index 9 becomes flags. A
	 * NULL aggregate stays null, and interval_end maps to null, to true for 1 or to false
	 * otherwise. The rowid becomes the single entry of tempIds.
	 */
	static Event fromCursor(@NonNull Cursor cursor) {
		Long tempId;
		String sessionId;
		String value;
		String key;
		String metadata;
		Long sumLongValue;
		Long maxLongValue;
		Long minLongValue;
		int count;
		long timestamp;
		int flags;
		Boolean intervalEnd;

		tempId = cursor.getLong(0);
		sessionId = cursor.getString(1);
		key = cursor.getString(2);
		value = cursor.getString(3);
		sumLongValue = cursor.isNull(4) ? null : cursor.getLong(4);
		maxLongValue = cursor.isNull(5) ? null : cursor.getLong(5);
		minLongValue = cursor.isNull(6) ? null : cursor.getLong(6);
		timestamp = cursor.getLong(7);
		count = cursor.getInt(8);
		flags = (int) cursor.getLong(9);
		metadata = cursor.getString(10);
		intervalEnd = cursor.isNull(11) ? null : cursor.getInt(11) == 1;

		if (obtainCount.incrementAndGet() % 1000 == 0) {
			FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "total event object count: %d (from: %d)",
					objectCount.get(), obtainCount.get()));
		}

		Event event = pool.poll();
		if (event != null) {
			event.recycled = false;
			event.recycledAtNanos = 0L;
		} else {
			event = new Event();
		}

		event.key = key;
		event.value = value;
		event.sumValue = sumLongValue;
		event.maxValue = maxLongValue;
		event.minValue = minLongValue;
		event.flags = flags;
		event.timestamp = timestamp;
		event.sessionId = sessionId;
		event.metadata = metadata;
		event.extra = null;
		event.count = count;
		event.intervalEnd = intervalEnd;

		// A pooled event may still hold ids from its earlier use, so the list is emptied before
		// the new id is added.
		if (event.tempIds != null) {
			event.tempIds.clear();
		}
		if (tempId != null) {
			if (event.tempIds == null) {
				event.tempIds = new LinkedList<>();
			}
			event.tempIds.add(tempId);
		}

		return event;
	}

	/**
	 * Reads a perm_events row selected with '*'. Index 0 (event_id) is skipped, and that table has
	 * no session, flags, metadata or interval columns, so these are reset to null, 0 or false.
	 * tempIds is emptied but not filled.
	 */
	static Event fromShortCursor(@NonNull Cursor cursor) {
		String key;
		String value;
		Long sumLongValue;
		Long maxLongValue;
		Long minLongValue;
		int count;
		long timestamp;
		Boolean intervalEnd;

		key = cursor.getString(1);
		value = cursor.getString(2);
		sumLongValue = cursor.isNull(3) ? null : cursor.getLong(3);
		maxLongValue = cursor.isNull(4) ? null : cursor.getLong(4);
		minLongValue = cursor.isNull(5) ? null : cursor.getLong(5);
		timestamp = cursor.getLong(6);
		count = cursor.getInt(7);
		intervalEnd = false;

		if (obtainCount.incrementAndGet() % 1000 == 0) {
			FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "total event object count: %d (from: %d)",
					objectCount.get(), obtainCount.get()));
		}

		Event event = pool.poll();
		if (event != null) {
			event.recycled = false;
			event.recycledAtNanos = 0L;
		} else {
			event = new Event();
		}

		event.key = key;
		event.value = value;
		event.sumValue = sumLongValue;
		event.maxValue = maxLongValue;
		event.minValue = minLongValue;
		event.flags = 0;
		event.timestamp = timestamp;
		event.sessionId = null;
		event.metadata = null;
		event.extra = null;
		event.count = count;
		event.intervalEnd = intervalEnd;

		if (event.tempIds != null) {
			event.tempIds.clear();
		}

		return event;
	}

	/**
	 * Null when the source row had no interval_end value; every factory other than fromCursor sets
	 * it to false.
	 */
	Boolean intervalEnd;
	/**
	 * Temp-table row ids collected for this event; the list is created lazily and kept across pool
	 * cycles.
	 */
	LinkedList<Long> tempIds;

	public String key;
	public String value;
	public Long sumValue;
	public Long maxValue;
	public Long minValue;
	public int flags;
	public String sessionId;
	public String metadata;
	public long timestamp;
	String extra;
	public int count;

	/**
	 * Private, so instances come only from the factories, which makes objectCount an exact count
	 * of allocations.
	 */
	private Event() {
		objectCount.incrementAndGet();
	}

	/**
	 * Takes any value through toString(), so numbers are kept as text with no aggregates; count
	 * starts at 1.
	 */
	public static Event obtain(@NonNull String key, @Nullable Object value, @NonNull String sessionId,
							   @Nullable String metadata, int flags, long timestamp) {
		if (obtainCount.incrementAndGet() % 1000 == 0) {
			FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "total event object count: %d (from: %d)",
					objectCount.get(), obtainCount.get()));
		}

		Event event = pool.poll();
		if (event != null) {
			event.recycled = false;
			event.recycledAtNanos = 0L;
		} else {
			event = new Event();
		}

		event.key = key;
		event.value = value == null ? null : value.toString();
		event.sumValue = null;
		event.maxValue = null;
		event.minValue = null;
		event.flags = flags;
		event.timestamp = timestamp;
		event.sessionId = sessionId;
		event.metadata = metadata;
		event.extra = null;
		event.count = 1;
		event.intervalEnd = false;

		if (event.tempIds != null) {
			event.tempIds.clear();
		}

		return event;
	}

	/**
	 * With flag 2 set, the number is stored as the text value, as obtain would store it. Otherwise
	 * it seeds sum, max and min alike, so a single reading of 5 gives sum 5, max 5, min 5 and
	 * count 1.
	 */
	static Event obtainWithId(@NonNull String key, long longValue, @NonNull String sessionId,
							  @Nullable String metadata, int flags, long timestamp) {
		if (hasFlagTwo(flags)) {
			if (obtainCount.incrementAndGet() % 1000 == 0) {
				FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "total event object count: %d (from: %d)",
						objectCount.get(), obtainCount.get()));
			}

			Event event = pool.poll();
			if (event != null) {
				event.recycled = false;
				event.recycledAtNanos = 0L;
			} else {
				event = new Event();
			}

			event.key = key;
			event.value = String.valueOf(longValue);
			event.sumValue = null;
			event.maxValue = null;
			event.minValue = null;
			event.flags = flags;
			event.timestamp = timestamp;
			event.sessionId = sessionId;
			event.metadata = metadata;
			event.extra = null;
			event.count = 1;
			event.intervalEnd = false;

			if (event.tempIds != null) {
				event.tempIds.clear();
			}

			return event;
		} else {
			if (obtainCount.incrementAndGet() % 1000 == 0) {
				FileLog.v(Event.class.getSimpleName(), String.format(Locale.US, "total event object count: %d (from: %d)",
						objectCount.get(), obtainCount.get()));
			}

			Event event = pool.poll();
			if (event != null) {
				event.recycled = false;
				event.recycledAtNanos = 0L;
			} else {
				event = new Event();
			}

			event.key = key;
			event.value = null;
			event.sumValue = longValue;
			event.maxValue = longValue;
			event.minValue = longValue;
			event.flags = flags;
			event.timestamp = timestamp;
			event.sessionId = sessionId;
			event.metadata = metadata;
			event.extra = null;
			event.count = 1;
			event.intervalEnd = false;

			if (event.tempIds != null) {
				event.tempIds.clear();
			}

			return event;
		}
	}

	/**
	 * Events match on flags and key. When flag 2 is set nothing else is compared; otherwise value
	 * and metadata must also match, with null equal only to null. Aggregates, session, timestamp
	 * and count never take part, and a null key throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Event event = (Event) o;

		if (flags != event.flags) return false;
		if (!key.equals(event.key)) return false;
		if (hasFlagTwo(flags)) return true;

		if (value != null ? !value.equals(event.value) : event.value != null) return false;
		return metadata != null ? metadata.equals(event.metadata) : event.metadata == null;
	}

	/**
	 * Hashes exactly the fields that equals compares in each flag case, which keeps the two
	 * consistent in hash-based collections.
	 */
	@Override
	public int hashCode() {
		int result = key.hashCode();
		result = 31 * result + flags;
		if (hasFlagTwo(flags)) {
			return result;
		}

		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
		return result;
	}

	/**
	 * Shows the aggregate fields only when all three are non-null.
	 */
	@NonNull
	@Override
	public String toString() {
		if (sumValue != null && maxValue != null && minValue != null) {
			return "Event{" +
					"key='" + key + '\'' +
					", tempIds='" + tempIds + '\'' +
					", value='" + value + '\'' +
					", sumValue='" + sumValue + '\'' +
					", maxValue='" + maxValue + '\'' +
					", minValue='" + minValue + '\'' +
					", sessionId='" + sessionId + '\'' +
					", metadata='" + metadata + '\'' +
					", timestamp=" + timestamp +
					", intervalEnd=" + intervalEnd +
					", count=" + count +
					'}';
		}
		return "Event{" +
				"key='" + key + '\'' +
				", tempIds='" + tempIds + '\'' +
				", value='" + value + '\'' +
				", sessionId='" + sessionId + '\'' +
				", metadata='" + metadata + '\'' +
				", timestamp=" + timestamp +
				", intervalEnd=" + intervalEnd +
				", count=" + count +
				'}';
	}

	/**
	 * Each helper tests one bit of the flags mask, so several can be true at once: for flags 6,
	 * hasFlagTwo and hasFlagFour are true and hasFlagOne is false.
	 */
	public static boolean hasFlagOne(int flags) {
		return (flags & 1) == 1;
	}

	public static boolean hasFlagTwo(int flags) {
		return (flags & 2) == 2;
	}

	public static boolean hasFlagFour(int flags) {
		return (flags & 4) == 4;
	}
}
