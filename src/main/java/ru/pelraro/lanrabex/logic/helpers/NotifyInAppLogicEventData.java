/*
 * Holds one trigger event's name, timeout, expected value and fired time. It is built either from
 * a message trigger event or as a copy with a new fired time. Instances sort by fired time, with
 * unfired ones first.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyInAppLogicEventData implements Gsonable, Comparable<NotifyInAppLogicEventData> {
    @NonNull
    public String name = "EMPTY";
    @Nullable
    public Integer timeout = null;
    @Nullable
    public String value = null;
    @Nullable
    public Long firedTime = null;

    public NotifyInAppLogicEventData() {
    }

    /**
     * The fired time starts as null, which marks the event as not yet fired.
     */
    public NotifyInAppLogicEventData(@NonNull NotifyGcmMessage.InApp.TriggerEvent event)
            throws NotifyGcmMessage.IllegalContentException {
        name = event.getName();
        timeout = event.getTimeout();
        value = event.getValue();
        firedTime = null;
    }

    /**
     * Copies the definition and attaches a fired time, leaving the source instance unchanged.
     */
    public NotifyInAppLogicEventData(@NonNull NotifyInAppLogicEventData event, @Nullable Long firedTime) {
        name = event.name;
        timeout = event.timeout;
        value = event.value;
        this.firedTime = firedTime;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public Integer getTimeout() {
        return timeout;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @Nullable
    public Long getFiredTime() {
        return firedTime;
    }

    @Override
    public int compareTo(@NonNull NotifyInAppLogicEventData another) {
        // A null fired time counts as Long.MIN_VALUE, so unfired events sort first and two unfired
        // events compare as equal.
        return Long.valueOf(firedTime == null ? Long.MIN_VALUE : firedTime)
                .compareTo(another.getFiredTime() == null ? Long.MIN_VALUE : another.getFiredTime());
    }
}
