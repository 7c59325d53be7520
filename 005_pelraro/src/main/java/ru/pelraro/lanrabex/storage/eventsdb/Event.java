/*
 * Holds one analytics-style event row and reuses instances through a static, thread-safe pool. The
 * factories fromCursor, fromCursorBasic, obtain and obtainWithLongValue take an instance from the
 * pool or create one, then overwrite its fields. recycle and recycleAll put instances back, keep
 * the pool near 1000 entries, and mark each one recycled so it can't be returned twice. trimPool
 * drops old entries once the pool has grown past 150. Flag bit 8 marks a stored value that is JSON
 * carrying properties, and bit 2 marks an interval begin, whose equality rests only on key and
 * flags.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class Event {

    /**
     * FIFO queue, so peek gives the earliest recycled entry, whose age trimPool checks.
     */
    private static final ConcurrentLinkedQueue<Event> objectPool = new ConcurrentLinkedQueue<>();

    /**
     * These counters only feed the periodic log lines below.
     */
    private static final AtomicInteger createdCount = new AtomicInteger(0);
    private static final AtomicInteger recycleCount = new AtomicInteger(0);
    private static final AtomicInteger obtainCount = new AtomicInteger(0);

    /**
     * True while the object sits in the pool and reset by every factory; recycling an object
     * already marked throws.
     */
    private volatile boolean recycled = false;
    /**
     * nanoTime when the object was pooled, used as its age in trimPool.
     */
    private volatile long recycleTime = 0L;

    public String key;
    public Set<Property> properties;
    /**
     * All three are null unless set from the row or by obtainWithLongValue, which stores one
     * sample as sum, max and min.
     */
    public Long sumValue;
    public Long maxValue;
    public Long minValue;
    public String value;
    /**
     * Bits 1, 2 and 4 are read through the hasFlag helpers; bit 8 is removed by fromCursor.
     */
    public int flags;
    public long timestamp;
    public String sessionId;
    public String metadata;
    public int count;

    /**
     * Row ids behind this event; fromCursor adds its row id, and every factory clears the list
     * when it reuses an instance.
     */
    LinkedList<Long> tempIds;
    /**
     * Null in fromCursor when the column is null; the other factories set it to false.
     */
    Boolean intervalEnd;

    String placeholder;

    /**
     * Instances come only from the factories, and each creation is counted.
     */
    private Event() {
        createdCount.incrementAndGet();
    }

    /**
     * Pools as many objects as fit under the cap of 1000 and drops the rest. Example: with 990
     * pooled and 20 given, processLimit is 10, so the first 10 are pooled and the method returns
     * at the 11th. With 1001 already pooled, none are pooled.
     */
    static void recycleAll(@NonNull Collection<Event> objects) {
        if (objects == null) {
            throw new IllegalArgumentException();
        } else {
            final int maxPoolSize = 1000;
            int poolSize = objectPool.size();
            // This counts calls, not objects, so a large batch adds only one.
            if (recycleCount.incrementAndGet() % 100 == 0) {
                FileLog.v("Event", String.format(Locale.US, "event object pool size: %d (total recycle count: %d)", poolSize, recycleCount.get()));
            }
            if (poolSize > maxPoolSize) {
                FileLog.d("Event", "peak object pool size reached");
                return;
            }

            if (objects != null) {
                final int requestedCount = objects.size();
                final int availableCount = maxPoolSize - poolSize;
                int processedCount = 0;

                int processLimit = requestedCount;
                if (requestedCount + poolSize > maxPoolSize) {
                    processLimit = availableCount;
                }
                // Trimming uses the size read before this batch is offered.
                trimPool(poolSize);

                for (Event object : objects) {
                    // The check runs before the limit check, so an already recycled object among
                    // the visited ones throws after the earlier objects have been pooled.
                    if (object.recycled) throw new IllegalStateException("Can't recycle one object twice");
                    if (++processedCount > processLimit) {
                        return;
                    }else {
                        object.recycled = true;
                        object.recycleTime = System.nanoTime();

                        objectPool.offer(object);
                    }
                }
            }
        }
    }

    /**
     * Same cap and double-return rule as recycleAll, for one object.
     */
    static void recycle(@NonNull Event object) {
        if (object == null) {
            throw new IllegalArgumentException();
        } else {
            final int maxPoolSize = 1000;
            int poolSize = objectPool.size();
            if (recycleCount.incrementAndGet() % 100 == 0) {
                FileLog.v("Event", String.format(Locale.US, "event object pool size: %d (total recycle count: %d)", poolSize, recycleCount.get()));
            }
            if (poolSize > maxPoolSize) {
                FileLog.d("Event", "peak object pool size reached");
                return;
            }

            if (object != null) {
                if (object.recycled) throw new IllegalStateException("Can't recycle one object twice");

                trimPool(poolSize);

                object.recycled = true;
                object.recycleTime = System.nanoTime();

                objectPool.offer(object);
            }
        }
    }

    /**
     * Does nothing at 150 or fewer. Otherwise, while the head entry is at least 30 seconds old, it
     * polls up to poolSize minus 99 entries from the head, whatever their age. Example: poolSize
     * 200 with an old head polls 101 entries and leaves 99, and since that is under 100 the loop
     * stops.
     */
    private static void trimPool(int poolSize) {
        if (poolSize > 150) {
            final int maxPoolSize = 100;
            final long maxAge = 30 * 1000000000L;//30 sec
            Event lowEventPool;
            // The loop repeats only if the pool still holds 100 or more entries with an old head.
            while ((lowEventPool = objectPool.peek()) != null && System.nanoTime() - lowEventPool.recycleTime >= maxAge) {
                int i;
                for (i = poolSize - maxPoolSize;
                     i >= 0 && objectPool.poll() != null;
                     i--);
                if (i > 0 || objectPool.size() < maxPoolSize) {
                    break;
                }
            }
        }
    }

    /**
     * Column layout: 0 id, 1 sessionId, 2 key, 3 value, 4 to 6 sum, max and min (nullable), 7
     * timestamp, 8 count, 9 flags, 10 metadata, 11 intervalEnd (1 means true).
     */
    static Event fromCursor(@NonNull Cursor cursor) {
        final String sessionId = cursor.getString(1);
        final String key = cursor.getString(2);
        String value = cursor.getString(3);
        final Long sumValue = cursor.isNull(4) ? null : cursor.getLong(4);
        final Long maxValue = cursor.isNull(5) ? null : cursor.getLong(5);
        final Long minValue = cursor.isNull(6) ? null : cursor.getLong(6);
        final int count = cursor.getInt(8);
        final long timestamp = cursor.getLong(7);
        int flags = cursor.getInt(9);
        final Long id = cursor.getLong(0);
        final String metadata = cursor.getString(10);
        final Boolean intervalEnd = cursor.isNull(11) ? null : cursor.getInt(11) == 1;

        // flag 8 marks a value stored as JSON together with its properties
        final boolean isJsonValue = (flags & 8) == 8;
        Set<Property> properties = null;
        if (isJsonValue) {
            // XOR clears bit 8, which is known to be set here, so flags 10 becomes 2.
            flags = flags ^ 8;
            // When parsing yields null, the value is dropped and properties stay null.
            final StorageValue event = JsonParser.fromJsonSafe(value, StorageValue.class);
            if (event != null) {
                value = event.value != null ? event.value : null;
                properties = event.properties;
            } else {
                value = null;
            }
        }

        if (obtainCount.incrementAndGet() % 1000 == 0) {
            FileLog.v("Event", String.format(Locale.US, "total event object count: %d (from: %d)", createdCount.get(), obtainCount.get()));
        }
        // A pooled instance is unmarked here so it can be recycled again later.
        Event object = objectPool.poll();
        if (object != null) {
            object.recycled = false;
            object.recycleTime = 0L;
        } else {
            object = new Event();
        }
        object.key = key;
        object.value = value;
        object.properties = properties;
        object.sumValue = sumValue;
        object.maxValue = maxValue;
        object.minValue = minValue;
        object.flags = flags;
        object.timestamp = timestamp;
        object.sessionId = sessionId;
        object.metadata = metadata;
        object.placeholder = null;
        object.count = count;
        object.intervalEnd = intervalEnd;
        // Clearing first makes the list hold only this row's id.
        if (object.tempIds != null) {
            object.tempIds.clear();
        }
        if(id != null) {
            if (object.tempIds == null) {
                object.tempIds = new LinkedList<>();
            }
            object.tempIds.add(id);
        }

        return object;
    }

    /**
     * Layout without session data: 1 key, 2 value, 3 to 5 sum, max and min, 6 timestamp, 7 count.
     * Column 0 is not read, no id is added to tempIds, and flags, sessionId, metadata and
     * properties are reset.
     */
    static Event fromCursorBasic(@NonNull Cursor cursor) {
        final String key = cursor.getString(1);
        String value = cursor.getString(2);
        final Long sumValue = cursor.isNull(3) ? null : cursor.getLong(3);
        final Long maxValue = cursor.isNull(4) ? null : cursor.getLong(4);
        final Long minValue = cursor.isNull(5) ? null : cursor.getLong(5);
        final long timestamp = cursor.getLong(6);
        final int count = cursor.getInt(7);

        if (obtainCount.incrementAndGet() % 1000 == 0) {
            FileLog.v("Event", String.format(Locale.US, "total event object count: %d (from: %d)", createdCount.get(), obtainCount.get()));
        }
        Event object = objectPool.poll();
        if (object != null) {
            object.recycled = false;
            object.recycleTime = 0L;
        } else {
            object = new Event();
        }
        object.key = key;
        object.value = value;
        object.properties = null;
        object.sumValue = sumValue;
        object.maxValue = maxValue;
        object.minValue = minValue;
        object.flags = 0;
        object.timestamp = timestamp;
        object.sessionId = null;
        object.metadata = null;
        object.placeholder = null;
        object.count = count;
        object.intervalEnd = false;
        if (object.tempIds != null) {
            object.tempIds.clear();
        }

        return object;
    }

    /**
     * Builds a fresh single event with count 1 and no aggregates. The value is stored through
     * toString, so a Long 5 becomes "5".
     */
    public static Event obtain(@NonNull String key, @Nullable Object value, @Nullable Map<String, String> properties, @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        if (obtainCount.incrementAndGet() % 1000 == 0) {
            FileLog.v("Event", String.format(Locale.US, "total event object count: %d (from: %d)", createdCount.get(), obtainCount.get()));
        }
        Event object = objectPool.poll();
        if (object != null) {
            object.recycled = false;
            object.recycleTime = 0L;
        } else {
            object = new Event();
        }
        object.key = key;
        object.value = value == null ? null : value.toString();
        object.properties = null;
        // A null or empty map leaves properties null rather than an empty set.
        if (properties != null && !properties.isEmpty()) {
            final Set<Property> objs = new HashSet<>(properties.size());
            for (Map.Entry<String, String> property : properties.entrySet()) {
                objs.add(new Property(property.getKey(), property.getValue()));
            }
            object.properties = objs;
        }
        object.sumValue = null;
        object.maxValue = null;
        object.minValue = null;
        object.flags = flags;
        object.timestamp = timestamp;
        object.sessionId = sessionId;
        object.metadata = metadata;
        object.placeholder = null;
        object.count = 1;
        object.intervalEnd = false;
        if (object.tempIds != null) {
            object.tempIds.clear();
        }
        return object;
    }

    /**
     * With bit 2 set it delegates to obtain, so a value of 42 becomes the string "42" with null
     * aggregates. Without bit 2, sum, max and min are all 42, value is null, and count is 1.
     */
    public static Event obtainWithLongValue(@NonNull String key, long value, @Nullable Map<String, String> properties, @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        final boolean isIntervalBegin = (flags & 2) == 2;
        if (isIntervalBegin) {
            return obtain(key, value, properties, sessionId, metadata, flags, timestamp);
        } else {
            if (obtainCount.incrementAndGet() % 1000 == 0) {
                FileLog.v("Event", String.format(Locale.US, "total event object count: %d (from: %d)", createdCount.get(), obtainCount.get()));
            }
            Event object = objectPool.poll();
            if (object != null) {
                object.recycled = false;
                object.recycleTime = 0L;
            } else {
                object = new Event();
            }
            object.key = key;
            object.value = null;
            object.properties = null;
            if (properties != null && !properties.isEmpty()) {
                final Set<Property> objs = new HashSet<>(properties.size());
                for (Map.Entry<String, String> property : properties.entrySet()) {
                    objs.add(new Property(property.getKey(), property.getValue()));
                }
                object.properties = objs;
            }
            object.sumValue = value;
            object.maxValue = value;
            object.minValue = value;
            object.flags = flags;
            object.timestamp = timestamp;
            object.sessionId = sessionId;
            object.metadata = metadata;
            object.placeholder = null;
            object.count = 1;
            object.intervalEnd = false;
            if (object.tempIds != null) {
                object.tempIds.clear();
            }

            return object;
        }
    }

    /**
     * Compares key and flags, and for events that are not interval begins also value, properties
     * and metadata. Timestamp, session, aggregates, count and tempIds never take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Event event = (Event) o;

        if (flags != event.flags) return false;
        if (!key.equals(event.key)) return false;

        final boolean isIntervalBegin = (flags & 2) == 2;
        if (isIntervalBegin) {
            return true;
        } else {
            if (value != null ? !value.equals(event.value) : event.value != null) return false;
            if (properties != null ? !properties.equals(event.properties) : event.properties != null)
                return false;
            return metadata != null ? metadata.equals(event.metadata) : event.metadata == null;
        }
    }

    /**
     * Uses the same fields as equals for each flag case, so equal events hash alike.
     */
    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + flags;

        final boolean isIntervalBegin = (flags & 2) == 2;
        if (isIntervalBegin) {
            return result;
        } else {
            result = 31 * result + (value != null ? value.hashCode() : 0);
            result = 31 * result + (properties != null ? properties.hashCode() : 0);
            result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        }

        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // The aggregates are printed only when all three are present.
        if(sumValue != null && maxValue != null && minValue != null) {
            return "Event{" +
                    "key='" + key + '\'' +
                    ", tempIds='" + tempIds + '\'' +
                    ", value='" + value + '\'' +
                    ", properties='" + properties + '\'' +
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
                ", properties='" + properties + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", metadata='" + metadata + '\'' +
                ", timestamp=" + timestamp +
                ", intervalEnd=" + intervalEnd +
                ", count=" + count +
                '}';
    }

    /**
     * JSON shape of a bit-8 value: fromCursor reads value and properties from it.
     */
    static final class StorageValue implements Gsonable {

        @Nullable
        private String value;
        private Set<Property> properties;

        public StorageValue() {
        }

        public StorageValue(@Nullable String value,
                            @NonNull Set<Property> properties) {
            this.value = value;
            this.properties = properties;
        }
    }

    /**
     * A name and value pair; equals and hashCode use both, so the HashSet built in obtain keeps
     * one copy of identical pairs.
     */
    public static final class Property implements Gsonable {

        public String name;
        public Object value;

        public Property() {
        }

        public Property(@NonNull String name,
                        @NonNull Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Property property = (Property) o;
            return name.equals(property.name) && value.equals(property.value);

        }

        @Override
        public final int hashCode() {
            int result = name.hashCode();
            result = 31 * result + value.hashCode();
            return result;
        }
    }

    /**
     * These helpers test bits 1, 2 and 4 of a flags value; bit 2 is the one equals and
     * obtainWithLongValue treat as an interval begin.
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
