/*
 * Splits a list of events into groups, where each group covers one time bucket, holds at most 1000
 * entries, and ends early after an event whose intervalEnd is true. A single pass sends each event
 * under the numEventsMax cap to out and every later event to outRejected. With joinDuplicateEvents
 * set, an event that matches one already in the current group is merged into that entry instead of
 * being added again. EventGroup carries each group's time span, the session ids seen, and the
 * index used for merging.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.utils.FileLog;

public final class EventFilter {
    public static List<EventGroup> filter(@NonNull List<Event> input, @NonNull List<Event> out,
                                          @NonNull List<Event> outRejected, @Nullable Long timeInterval,
                                          int numEventsMax, boolean joinDuplicateEvents) {
        // Empty input returns before out and outRejected are cleared, so both lists keep whatever
        // they already held.
        if (input.isEmpty()) {
            return Collections.emptyList();
        }

        out.clear();
        outRejected.clear();

        FileLog.v("EventFilter", "Filter input events count: %d",
                input.size());

        // 获取时间间隔
        if (timeInterval == null || timeInterval == 0L) {
            // A null or zero interval falls back to 86400000, the number of milliseconds in one
            // day.
            timeInterval = 86400000L;
        }

        final LinkedList<EventGroup> groups = new LinkedList<>();
        EventGroup group = new EventGroup();
        // Seeding startTime with the first event's timestamp puts that event in the same bucket,
        // so it enters through the else branch below.
        group.startTime = input.get(0).timestamp;

        // Counts only events stored as new group entries; merged duplicates still go to out but
        // never count toward numEventsMax.
        int numEventsSelected = 0;

        Event lastTimeIntervalEvent = null;

        for (Event event : input) {
            if (numEventsSelected >= numEventsMax) {
                outRejected.add(event);
                continue;
            }

            out.add(event);

            // 是否跳过当前分组
            final boolean skipGroup = lastTimeIntervalEvent != null
                    && (lastTimeIntervalEvent.intervalEnd != null && lastTimeIntervalEvent.intervalEnd);

            // Buckets align to multiples of timeInterval, not to the group start: with an interval
            // of 1000 and startTime 2500, an event at 2999 stays (2 == 2), while one at 3000 opens
            // a new group (3 != 2).
            if ((event.timestamp / timeInterval != group.startTime / timeInterval
                    || group.events.size() >= 1000
                    || skipGroup)) {
                // Only non-empty groups are stored, and endTime is the timestamp of the last event
                // in the list when the group is closed.
                if (!group.events.isEmpty()) {
                    // 完成前一组的创建
                    group.endTime = group.events.getLast().timestamp;
                    groups.add(group);
                }
                // 创建一个新的组
                group = new EventGroup();
                group.startTime = event.timestamp;
                group.events.add(event);
                ++numEventsSelected;

                // 合并重复事件时记录该事件的 key
                if (joinDuplicateEvents) {
                    // The event indexes itself, so a later event that the map treats as the same
                    // key finds it and merges into it.
                    group.keyIndex.put(event, event);
                }
            } else {
                if (!joinDuplicateEvents) {
                    // 如果不需要join重复事件，需要将该事件添加到组中
                    group.events.add(event);
                    ++numEventsSelected;
                } else {
                    final Event duplicate = group.keyIndex.get(event);
                    if (duplicate == null) {
                        // key 尚未出现, 将事件加入组中
                        group.events.add(event);
                        ++numEventsSelected;
                        group.keyIndex.put(event, event);
                    } else {
                        // 成员需要 equal
                        if (!duplicate.equals(event)) {
                            // An index hit must also pass equals; otherwise the whole filter call
                            // fails with IllegalArgumentException.
                            throw new IllegalArgumentException("Event filter key must be equal " +
                                    "before joining");
                        }

                        // 累加重复次数
                        duplicate.count += event.count;

                        // 检查事件类型
                        if ((duplicate.flags & 2) == 2) {
                            // 保留最新一次事件的值
                            if (duplicate.timestamp <= event.timestamp) {
                                // With flag bit 2 set, the value, session and metadata of the
                                // latest occurrence win; because the test is <=, an equal
                                // timestamp later in the input replaces the earlier one.
                                duplicate.timestamp = event.timestamp;
                                duplicate.value = event.value;
                                duplicate.sessionId = event.sessionId;
                                duplicate.metadata = event.metadata;
                            }
                        } else {
                            // int / real value, sum
                            if (duplicate.timestamp <= event.timestamp) {
                                // Without that flag, only the timestamp and session follow the
                                // latest occurrence, and value is left as it was.
                                duplicate.timestamp = event.timestamp;
                                duplicate.sessionId = event.sessionId;
                            }

                            // Aggregates merge only when the kept event has a sumValue: sums add,
                            // the maximum takes the larger value and the minimum takes the smaller
                            // one.
                            if (duplicate.sumValue != null) {
                                duplicate.sumValue += event.sumValue;
                                duplicate.maxValue = Math.max(duplicate.maxValue, event.maxValue);
                                duplicate.minValue = Math.min(duplicate.minValue, event.minValue);
                            }
                        }

                        // Appends the merged event's temporary ids so the kept entry carries all
                        // of them.
                        if (duplicate.tempIds != null && event.tempIds != null
                                && !event.tempIds.isEmpty()) {
                            duplicate.tempIds.addAll(event.tempIds);
                        }
                    }
                }
            }

            // Records the session id of every accepted event, merged ones included, mapped to
            // itself.
            group.tags.put(event.sessionId, event.sessionId);
            // The next event reads this one's intervalEnd to decide whether to open a new group.
            lastTimeIntervalEvent = event;
        }

        // Closes the final group, which the loop itself never stores.
        if (!group.events.isEmpty()) {
            group.endTime = group.events.getLast().timestamp;
            groups.add(group);
        }

        FileLog.v("EventFilter", "Process completed(selected: %d, rejected: %d)",
                out.size(), outRejected.size());
        FileLog.v("EventFilter", "Filter output event groups count: %d",
                groups.size());

        for (EventGroup result : groups) {
            FileLog.v("EventFilter", "Filter output event group size: %d",
                    result.events.size());
        }

        return groups;
    }

    /**
     * keyIndex is package-private and is used only while merging duplicates.
     */
    public static final class EventGroup {
        public long startTime;
        public long endTime;
        public final Map<String, String> tags = new HashMap<>();
        final Map<Event, Event> keyIndex = new HashMap<>();
        public final LinkedList<Event> events = new LinkedList<>();
    }
}
