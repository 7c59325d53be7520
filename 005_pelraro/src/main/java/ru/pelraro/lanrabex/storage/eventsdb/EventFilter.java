/*
 * Splits an event list into groups for output and also sorts each event into a selected or
 * rejected list. An event starts a new group when its timestamp falls in a different fixed-length
 * time bucket from the group's first event, when the group already holds the per-group limit, or
 * when the previous event was marked as an interval end. In join mode, events equal under
 * Event.equals within one group are merged into the first one instead of being appended. The merge
 * mutates that first event.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.utils.FileLog;

public final class EventFilter {

    /**
     * One output group. The fields are filled while filterEvents walks the input, and endTimestamp
     * is set when the group is closed.
     */
    public static final class EventGroup {

        /**
         * Used as a set of the session ids seen in the group, each mapped to itself.
         */
        public final Map<String, String> ids = new HashMap<>();
        /**
         * Only filled in join mode. It maps an event to the first equal event in this group, so
         * that later equal events merge into it.
         */
        final Map<Event, Event> joinIndex = new HashMap<>();
        public final LinkedList<Event> events = new LinkedList<>();

        public long startTimestamp;
        public long endTimestamp;
    }

    /**
     * selected and rejected are output lists that the caller supplies. sizeLimit caps the number
     * of events placed into groups, and events past it go to rejected. Input is expected in
     * ascending timestamp order, because the bucket test compares each event only with the current
     * group's start.
     */
    public static List<EventGroup> filterEvents(
            @NonNull List<Event> input,
            @NonNull List<Event> selected,
            @NonNull List<Event> rejected,
            @Nullable Long intervalMs,
            int sizeLimit,
            boolean join
    ) {
        // Returns before the clearing below, so on empty input the caller's selected and rejected
        // lists keep their previous contents.
        if (input.isEmpty()) return Collections.emptyList();
        selected.clear();
        rejected.clear();
        FileLog.v(TAG, "Filter input events count: %d", input.size());
        final LinkedList<EventGroup> result = new LinkedList<>();
        EventGroup currentGroup = new EventGroup();
        currentGroup.startTimestamp = input.get(0).timestamp;
        int selectedCount = 0;
        final long maxIntervalMs;
        // Both null and 0 fall back to one day. Any other value is used as the bucket width as
        // given.
        if (intervalMs == null || intervalMs == 0) {
            maxIntervalMs = DEFAULT_INTERVAL_MILLIS;
        } else {
            maxIntervalMs = intervalMs;
        }
        Event previousItem = null;
        for (Event appEvent : input) {
            // selectedCount grows only when an event is placed into a group, not when it is
            // joined. With sizeLimit 2 and input A, A, B in join mode, all three land in selected
            // and none in rejected.
            if (selectedCount >= sizeLimit) {
                rejected.add(appEvent);
                continue;
            }
            selected.add(appEvent);
            // If the previous event carries the interval-end mark, the current event opens a new
            // group.
            final boolean currentIsInterval =
                    previousItem != null &&
                    previousItem.intervalEnd != null &&
                    previousItem.intervalEnd;
            // Buckets come from integer division by the interval. With the default of 86400000,
            // the timestamps 86399999 and 86400000 give buckets 0 and 1, so they split even though
            // they are 1 ms apart.
            if (appEvent.timestamp / maxIntervalMs == currentGroup.startTimestamp / maxIntervalMs &&
                    currentGroup.events.size() < EVENT_COUNT_IN_GROUP_LIMIT && !currentIsInterval) {
                if (join) {
                    final Event existing = currentGroup.joinIndex.get(appEvent);
                    if (existing == null) {
                        currentGroup.events.add(appEvent);
                        selectedCount++;
                        currentGroup.joinIndex.put(appEvent, appEvent);
                    } else {
                        if (!existing.equals(appEvent)) {
                            throw new IllegalArgumentException("Event filter key must be equal before joining");
                        }
                        // Counts always add. For property events, the later event replaces value,
                        // properties, sessionId and metadata. On equal timestamps, the incoming
                        // event still wins.
                        existing.count += appEvent.count;
                        if ((existing.flags & EVENT_FLAG_PROPERTY_EVENT) == EVENT_FLAG_PROPERTY_EVENT) {
                            if (existing.timestamp <= appEvent.timestamp) {
                                existing.timestamp = appEvent.timestamp;
                                existing.value = appEvent.value;
                                existing.properties = appEvent.properties;
                                existing.sessionId = appEvent.sessionId;
                                existing.metadata = appEvent.metadata;
                            }
                        } else {
                            if (existing.timestamp <= appEvent.timestamp) {
                                existing.timestamp = appEvent.timestamp;
                                existing.sessionId = appEvent.sessionId;
                            }
                            // Aggregates merge only when the kept event has a sum. A kept event
                            // with sum 10, max 7 and min 3, joined with one that has sum 4, max 9
                            // and min 1, ends with 14, 9 and 1.
                            if (existing.sumValue != null) {
                                existing.sumValue += appEvent.sumValue;
                                existing.maxValue = Math.max(existing.maxValue, appEvent.maxValue);
                                existing.minValue = Math.min(existing.minValue, appEvent.minValue);
                            }
                        }
                        // Temp ids are appended only when both lists exist and the incoming one is
                        // non-empty.
                        if (existing.tempIds != null && appEvent.tempIds != null && !appEvent.tempIds.isEmpty()) {
                            existing.tempIds.addAll(appEvent.tempIds);
                        }
                    }
                } else {
                    currentGroup.events.add(appEvent);
                    selectedCount++;
                }
            } else {
                // An empty group is dropped rather than added. endTimestamp is the last event's
                // timestamp, which in join mode may have been raised by a merge.
                if (!currentGroup.events.isEmpty()) {
                    currentGroup.endTimestamp = currentGroup.events.getLast().timestamp;
                    result.add(currentGroup);
                }
                // The event that broke the group becomes the first event and the start bucket of
                // the new group.
                currentGroup = new EventGroup();
                currentGroup.startTimestamp = appEvent.timestamp;
                currentGroup.events.add(appEvent);
                selectedCount++;
                if (join) {
                    currentGroup.joinIndex.put(appEvent, appEvent);
                }
            }

            currentGroup.ids.put(appEvent.sessionId, appEvent.sessionId);
            previousItem = appEvent;
        }
        // Closes the final open group, which the loop never reaches on its own.
        if (!currentGroup.events.isEmpty()) {
            currentGroup.endTimestamp = currentGroup.events.getLast().timestamp;
            result.add(currentGroup);
        }
        FileLog.v(TAG, "Process completed(selected: %d, rejected: %d)",
                selected.size(), rejected.size()
        );
        FileLog.v(TAG, "Filter output event groups count: %d", result.size());
        for (EventGroup group : result) {
            FileLog.v(TAG, "Filter output event group size: %d", group.events.size());
        }
        return result;
    }

    /**
     * Bit 1, value 2. It marks property events, whose joins keep the latest value instead of
     * summing.
     */
    private static final int EVENT_FLAG_PROPERTY_EVENT = 0b00000000_00000000_00000000_00000010;

    // 24 hours
    private static final long DEFAULT_INTERVAL_MILLIS = 86400000;
    // event count limit in one group
    private static final int EVENT_COUNT_IN_GROUP_LIMIT = 1000;

    private static final String TAG = "EventFilter";
}
