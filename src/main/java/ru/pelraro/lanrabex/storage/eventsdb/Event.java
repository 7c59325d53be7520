/*
 * Represents one recorded event: a key with either a text value or a long sum/max/min aggregate,
 * plus optional properties, bit flags, a timestamp and an occurrence count, all kept in reusable
 * pooled objects. Instances come from obtain() and are filled by initialize() through the create*
 * factories, which read rows of the temp or permanent tables or wrap new values. Events for which
 * equals() holds can be merged with join(), and recycle() returns objects to the shared pool,
 * which trimPool() shrinks by age. A pooled object keeps its old fields until initialize() runs,
 * so each factory calls it right after obtain(). Properties are stored by folding them into a JSON
 * value and setting storage flag 8, which createFromTempCursor undoes.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.JsonParser;
import utils.EventProperties;

public class Event {

    /**
     * Counts every real allocation so the periodic log in obtain() can compare allocations with
     * requests.
     */
    public Event() {
        createdCount.incrementAndGet();
    }

    /**
     * Takes the head of the pool when there is one, else allocates; every 1000th call logs created
     * against obtained counts, e.g. 1200 created from 5000 obtained means most requests reused
     * pooled objects. The returned object still holds its previous data, so initialize() must
     * follow.
     */
    public static Event obtain() {
        if (obtainedCount.incrementAndGet() % 1000 == 0) {
            FileLog.v("Event", String.format(Locale.US,
                    "total event object count: %d (from: %d)", createdCount.get(), obtainedCount.get()));
        }

        Event e = pool.poll();
        if (e != null) {
            // Clearing both marks lets this object pass the double-recycle check the next time it
            // is recycled.
            e.recycled = false;
            e.recycledAt = 0;
            return e;
        } else {
            return new Event();
        }
    }

    /**
     * Returns one event, a collection, or both to the pool; both null throws
     * IllegalArgumentException. The pool size is read once and used for the 1000-item cap and for
     * trimming, so concurrent callers can act on the same reading. When more than 1000 objects are
     * pooled, nothing is queued and the passed objects keep recycled set to false.
     */
    public static void recycle(@Nullable Event event, @Nullable Collection<Event> events) {
        if (event == null && events == null) {
            throw new IllegalArgumentException();
        }

        int poolSize = pool.size();
        if (recycledCount.incrementAndGet() % 100 == 0) {
            FileLog.v("Event", String.format(Locale.US,
                    "event object pool size: %d (total recycle count: %d)", poolSize, recycledCount.get()));
        }

        if (poolSize > 1000) {
            FileLog.d("Event", "peak object pool size reached");
            return;
        }

        if (event != null) {
            if (event.recycled) {
                throw new IllegalStateException("Can't recycle one object twice");
            }
            // Trims using the size read before this event is added.
            trimPool(poolSize);
            event.recycled = true;
            event.recycledAt = System.nanoTime();
            pool.offer(event);
        }

        if (events != null) {
            // Without a single event the whole collection may be pooled; when a single event was
            // also passed, only one collection item is allowed. The limit then shrinks to the room
            // left under 1000, e.g. poolSize 995 with 10 events and no single event gives
            // itemLimit 5.
            int itemLimit = event == null ? events.size() : 1;
            if (poolSize + itemLimit > 1000) {
                itemLimit = 1000 - poolSize;
            }

            int processed = 0;
            trimPool(poolSize);
            for (Event eventsEvent : events) {
                // The recycled check runs before the limit check, so the first item past the limit
                // is still checked and can throw even though it would not be queued.
                if (eventsEvent.recycled) {
                    throw new IllegalStateException("Can't recycle one object twice");
                }
                // With itemLimit 5 the sixth item makes processed 6 and ends the loop; it and
                // every later item stay unmarked and out of the pool.
                if (++processed > itemLimit) {
                    break;
                }
                eventsEvent.recycled = true;
                eventsEvent.recycledAt = System.nanoTime();
                pool.offer(eventsEvent);
            }
        }
    }

    /**
     * Removes pooled objects only when the passed size exceeds 150 and the queue head, the
     * earliest offered entry, was recycled at least 30 seconds ago (30e9 ns of System.nanoTime).
     * Each pass counts clean from poolSize - 100 down to 0 inclusive, so it polls up to poolSize -
     * 99 entries, e.g. 101 for poolSize 200. A full pass leaves clean at -1, so another pass
     * follows while 100 or more remain; a pass that empties the queue early ends trimming because
     * pool.size() then falls below 100.
     */
    public static void trimPool(int poolSize) {
        if (poolSize > 150.0) {
            int clean;
            do {
                Event event = pool.peek();
                if (event != null) {
                    // A head entry recycled less than 30 seconds ago ends trimming; only the head
                    // is checked, not the entries behind it.
                    if (System.nanoTime() - event.recycledAt < 30e9) {
                        break;
                    }

                    for (clean = poolSize - 100; clean >= 0; clean--) {
                        Event tmp = pool.poll();
                        if (tmp == null) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            } while (clean <= 0 && pool.size() >= 100);
        }
    }

    /**
     * Reads a row of the query built by EventDbHelper.selectTempSql: column 0 is the prefixed
     * rowid, and columns 1 to 11 follow the tmp_events order session_id, key, value, sum, max,
     * min, timestamp, count, internal, metadata, interval_end. getLong returns 0 for SQL NULL, so
     * the isNull checks keep a missing number distinct from zero; interval_end becomes null, true
     * for 1, or false for any other number. The rowid becomes the event's temp id.
     */
    public static Event createFromTempCursor(@NonNull Cursor cursor) {
        String sessionId = cursor.getString(1);
        String key = cursor.getString(2);
        String value = cursor.getString(3);
        Long sumLongValue = cursor.isNull(4) ? null : cursor.getLong(4);
        Long maxLongValue = cursor.isNull(5) ? null : cursor.getLong(5);
        Long minLongValue = cursor.isNull(6) ? null : cursor.getLong(6);
        int count = cursor.getInt(8);
        long timestamp = cursor.getLong(7);
        int internalFlags = cursor.getInt(9);
        long tempId = cursor.getLong(0);
        String metadata = cursor.getString(10);
        Boolean intervalEnd = cursor.isNull(11) ? null : cursor.getInt(11) == 1;

        Set<Property> properties = null;
        // storage flag 8: the stored value is a JSON StorageValue holding value and properties
        if ((internalFlags & 8) == 8) {
            // XOR clears the bit just shown to be set, giving back the flags the event had before
            // getStorageInternalFlags added 8. When fromJsonSafe returns null, value becomes null
            // and properties stay null.
            internalFlags ^= 8;
            StorageValue storageValue = JsonParser.fromJsonSafe(value, StorageValue.class);
            if (storageValue != null) {
                value = storageValue.value;
                properties = storageValue.properties;
            } else {
                value = null;
            }
        }

        Event event = obtain();
        event.initialize(
                key, value, properties, sumLongValue, maxLongValue, minLongValue, internalFlags, timestamp,
                count, sessionId, metadata, tempId, intervalEnd
        );

        return event;
    }

    /**
     * Reads a perm_events row from SELECT *, skipping column 0 (event_id): 1 key, 2 value, 3 to 5
     * sum, max and min, 6 timestamp, 7 count. The table stores no flags, session, metadata,
     * properties, temp id or interval end, so these come back as 0, null, null, null, null and
     * false.
     */
    public static Event createFromPermCursor(@NonNull Cursor cursor) {
        String key = cursor.getString(1);
        String value = cursor.getString(2);
        int count = cursor.getInt(7);
        long timestamp = cursor.getLong(6);
        Long sumLongValue = cursor.isNull(3) ? null : cursor.getLong(3);
        Long maxLongValue = cursor.isNull(4) ? null : cursor.getLong(4);
        Long minLongValue = cursor.isNull(5) ? null : cursor.getLong(5);

        Event event = obtain();
        event.initialize(
                key, value, null, sumLongValue, maxLongValue, minLongValue, 0, timestamp,
                count, null, null, null, false
        );

        return event;
    }

    /**
     * Builds a single-occurrence text event: the value is kept through toString(), the three
     * aggregates are null and count is 1, so join() on this event never adds numbers.
     */
    public static Event createValueEvent(@NonNull String key, @Nullable Object value,
                                         @Nullable Map<String, String> properties, @NonNull String sessionId,
                                         @Nullable String metadata, int internalFlags, long timestamp) {
        Event event = obtain();
        event.initialize(
                key, value == null ? null : value.toString(),
                EventProperties.toEventProperties(properties), null, null, null,
                internalFlags, timestamp, 1, sessionId, metadata, null, false
        );
        return event;
    }

    /**
     * A property-change number is stored as text through createValueEvent; otherwise sum, max and
     * min all start at the value so joins can aggregate, e.g. 5 joined with 9 gives sum 14, max 9,
     * min 5, count 2 and average 7.
     */
    public static Event createNumberEvent(@NonNull String key, long value, @Nullable Map<String, String> properties,
                                          @NonNull String sessionId, @Nullable String metadata,
                                          int internalFlags, long timestamp) {
        if (isPropertyChange(internalFlags)) {
            return createValueEvent(key, value, properties, sessionId, metadata, internalFlags, timestamp);
        }
        Event event = obtain();
        event.initialize(
                key, null, EventProperties.toEventProperties(properties),
                value, value, value, internalFlags, timestamp, 1, sessionId, metadata, null, false
        );
        return event;
    }

    /**
     * Each test needs every bit of its mask set; the masks are 1, 2 and 4, and bit 8 is added only
     * by getStorageInternalFlags for storage, so it never overlaps them.
     */
    public static boolean isInternal(int internalFlags) {
        return (internalFlags & EVENT_FLAG_INTERNAL) == EVENT_FLAG_INTERNAL;
    }

    public static boolean isPropertyChange(int internalFlags) {
        return (internalFlags & EVENT_FLAG_PROPERTY_CHANGE) == EVENT_FLAG_PROPERTY_CHANGE;
    }

    public static boolean isImmediately(int internalFlags) {
        return (internalFlags & EVENT_FLAG_SEND_IMMEDIATELY) == EVENT_FLAG_SEND_IMMEDIATELY;
    }

    /**
     * Merges an equal event into this one and throws IllegalArgumentException otherwise; counts
     * add in both branches. For property changes the incoming value, properties, session and
     * metadata replace these when its timestamp is not older, ties going to the incoming event
     * because the test is <=. Other events take only the newer timestamp and session and add
     * aggregates when this event has a sum. Temp ids are appended only when this event already has
     * a list.
     */
    public void join(@NonNull Event event) {
        if (equals(event)) {
            count += event.count;
            if (isPropertyChange(internalFlags)) {
                if (timestamp <= event.timestamp) {
                    timestamp = event.timestamp;
                    value = event.value;
                    properties = event.properties;
                    sessionId = event.sessionId;
                    metadata = event.metadata;
                }
            } else {
                if (timestamp <= event.timestamp) {
                    timestamp = event.timestamp;
                    sessionId = event.sessionId;
                }
                // Both events must carry all three aggregates here, since each is unboxed;
                // createNumberEvent always sets the three together.
                if (sumLongValue != null) {
                    sumLongValue += event.sumLongValue;
                    maxLongValue = Math.max(maxLongValue, event.maxLongValue);
                    minLongValue = Math.min(minLongValue, event.minLongValue);
                }
            }

            if (tempIds != null && event.tempIds != null && !event.tempIds.isEmpty()) {
                tempIds.addAll(event.tempIds);
            }
        } else {
            throw new IllegalArgumentException("Event filter key must be equal before joining");
        }
    }

    /**
     * Events match on flags and key; property-change events stop there, so every change of one key
     * merges regardless of value, while other events must also match value, properties and
     * metadata. Session, timestamp, count and aggregates are never compared, so repeated numbers
     * under one key fold into one aggregate. key must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        if (internalFlags != event.internalFlags) return false;
        if (!key.equals(event.key)) return false;
        // skip value check for property-change event
        if (isPropertyChange(internalFlags)) return true;
        if (value != null ? !value.equals(event.value) : event.value != null) return false;
        if (properties != null ? !properties.equals(event.properties) : event.properties != null) return false;
        return metadata != null ? metadata.equals(event.metadata) : event.metadata == null;
    }

    /**
     * Hashes exactly the fields equals() compares, in the same property-change cut-off, so equal
     * events always share a hash; a change to one method needs the same change in the other.
     */
    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + internalFlags;
        // skip other fields for property-change event
        if (isPropertyChange(internalFlags)) return result;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public final Set<Property> getProperties() {
        return properties;
    }

    /**
     * Works with getStorageInternalFlags: without properties the plain value is stored, otherwise
     * value and properties go out as one JSON StorageValue and flag 8 tells createFromTempCursor
     * to unpack it, so the two results must be saved together.
     */
    public String getStorageValue() {
        if (properties == null || properties.isEmpty()) {
            return value;
        }
        return JsonParser.toJson(new StorageValue(value, properties));
    }

    public int getStorageInternalFlags() {
        int flags = getInternalFlags();
        // storage flag 8: the stored value is a JSON StorageValue holding value and properties
        if (properties != null && !properties.isEmpty()) {
            flags |= 8;
        }
        return flags;
    }

    public boolean isMultivalue() {
        return (properties != null && !properties.isEmpty());
    }

    public Long getSumLongValue() {
        return sumLongValue;
    }

    /**
     * Integer division truncates, e.g. sum 14 over count 3 gives 4.
     */
    public Long getAvgLongValue() {
        return sumLongValue == null ? null : (sumLongValue / count);
    }

    public Long getMaxLongValue() {
        return maxLongValue;
    }

    public Long getMinLongValue() {
        return minLongValue;
    }

    public int getInternalFlags() {
        return internalFlags;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Built once and cached until initialize() clears it. Property changes use the key alone,
     * matching equals(); others concatenate key, value and the set's toString(), e.g. key "k" with
     * value "v" and no properties gives "kv". join() replaces the value only on property changes,
     * whose key ignores it, so the cached string stays valid after joins.
     */
    public String getUniqueKey() {
        if (uniqueKey == null) {
            if (isPropertyChange(internalFlags)) {
                uniqueKey = key;
            } else {
                StringBuilder builder = new StringBuilder();
                uniqueKey = builder.append(key)
                        .append(value == null ? "" : value)
                        .append(properties == null ? "" : properties)
                        .toString();
            }
        }
        return uniqueKey;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * Returns the head of the list, which is the id passed to initialize() when one was given; ids
     * added by join() come after it.
     */
    @Nullable
    public Long getTempId() {
        return (tempIds != null && !tempIds.isEmpty()) ? tempIds.peekFirst() : null;
    }

    @NonNull
    @Override
    public String toString() {
        // The aggregates are printed only when all three are set.
        if (sumLongValue != null && maxLongValue != null && minLongValue != null) {
            return "Event{" +
                    "key='" + key + '\'' +
                    ", tempIds='" + tempIds + '\'' +
                    ", value='" + value + '\'' +
                    ", properties='" + properties + '\'' +
                    ", sumValue='" + sumLongValue + '\'' +
                    ", maxValue='" + maxLongValue + '\'' +
                    ", minValue='" + minLongValue + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", metadata='" + metadata + '\'' +
                    ", timestamp=" + timestamp +
                    ", intervalEnd=" + intervalEnd +
                    ", count=" + count +
                    '}';
        } else {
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
    }

    /**
     * Assigns every data field so a pooled object keeps nothing from its last use: the cached
     * uniqueKey is cleared and the temp id list is emptied and reused rather than reallocated. A
     * list is created only when a temp id is first given, so an event never given one may have a
     * null list. The recycled marks are left to obtain() and recycle().
     */
    public final void initialize(@NonNull String key,
                                 @Nullable String value,
                                 @Nullable Set<Property> properties,
                                 @Nullable Long sumLongValue,
                                 @Nullable Long maxLongValue,
                                 @Nullable Long minLongValue,
                                 int internalFlags,
                                 long timestamp,
                                 int count,
                                 @Nullable String sessionId,
                                 @Nullable String metadata,
                                 @Nullable Long tempId,
                                 @Nullable Boolean intervalEnd) {
        this.key = key;
        this.value = value;
        this.properties = properties;
        this.sumLongValue = sumLongValue;
        this.maxLongValue = maxLongValue;
        this.minLongValue = minLongValue;
        this.internalFlags = internalFlags;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.metadata = metadata;
        this.uniqueKey = null;
        this.count = count;
        this.intervalEnd = intervalEnd;
        if (tempIds != null) {
            this.tempIds.clear();
        }
        if (tempId != null) {
            if (tempIds == null) {
                tempIds = new LinkedList<>();
            }
            tempIds.add(tempId);
        }
    }

    // static
    public final static ConcurrentLinkedQueue<Event> pool = new ConcurrentLinkedQueue<>();
    /**
     * Within this class these counters only feed the log lines of obtain() and recycle().
     */
    public final static AtomicInteger createdCount = new AtomicInteger();
    public final static AtomicInteger recycledCount = new AtomicInteger();
    public final static AtomicInteger obtainedCount = new AtomicInteger();

    // const
    public final static int EVENT_FLAG_INTERNAL = 1;
    public final static int EVENT_FLAG_PROPERTY_CHANGE = 1 << 1;
    public final static int EVENT_FLAG_SEND_IMMEDIATELY = 1 << 2;

    // fields
    public volatile boolean recycled = false;
    /**
     * recycledAt holds System.nanoTime() at recycling, compared by trimPool against the 30-second
     * age, and is 0 while the object is in use; recycled blocks queuing one object twice. Both are
     * volatile because the pool is shared across threads.
     */
    public volatile long recycledAt = 0;

    public String key;
    public String value;
    /**
     * Compared as sets by equals(), so the order properties were added in does not matter.
     */
    public Set<Property> properties;
    public Long sumLongValue;
    public Long maxLongValue;
    public Long minLongValue;
    public int internalFlags;
    public long timestamp;
    public int count;
    /**
     * Row ids of the temp rows this event stands for; join() appends the other event's ids so one
     * merged event names each row it covers.
     */
    public LinkedList<Long> tempIds;
    /**
     * null when the source row had no interval_end; permanent and newly created events use false.
     */
    public Boolean intervalEnd;

    public String sessionId;
    public String uniqueKey;
    public String metadata;

    /**
     * equals() and hashCode() dereference both name and value, so both must be set before a
     * Property is compared or put in a set.
     */
    public static final class Property implements Gsonable {

        public String name;
        public Object value;

        public Property() {}

        public Property(@NonNull String name, @NonNull Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Property.class != o.getClass()) return false;
            Property property = (Property) o;
            return name.equals(property.name) && value.equals(property.value);
        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + value.hashCode();
            return result;
        }
    }

    /**
     * The JSON shape written by getStorageValue and read back in createFromTempCursor; value is
     * null when the event had none.
     */
    public static final class StorageValue implements Gsonable {

        @Nullable
        public String value;
        public Set<Property> properties;

        public StorageValue() {}

        public StorageValue(@Nullable String value, @NonNull Set<Property> properties) {
            this.value = value;
            this.properties = properties;
        }
    }
}
