/*
 * Holds one in-app trigger event: its name, an optional timeout and value, and the time it fired.
 * Events are built from an incoming push trigger, or copied with a fired time attached, and they
 * sort by that fired time.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyInAppLogicEventData implements Comparable, Gsonable {

    @NonNull
    public String name;

    @Nullable
    public Integer timeout;

    @Nullable
    public String value;

    @Nullable
    public Long firedTime;

    /**
     * Placeholder event named "EMPTY", with every optional field null.
     */
    public NotifyInAppLogicEventData() {
        this.name = "EMPTY";
        this.timeout = null;
        this.value = null;
        this.firedTime = null;
    }

    public NotifyInAppLogicEventData(@NonNull NotifyGcmMessage.InApp.TriggerEvent triggerEvent)
            throws NotifyGcmMessage.IllegalContentException {
        this.name = NotifyGcmMessage.requireNonEmpty(triggerEvent.name, "TriggerEventName");
        // A trigger with no timeout gets 0 rather than null.
        this.timeout = triggerEvent.timeout == null ? 0 : triggerEvent.timeout;
        this.value = triggerEvent.value;
        this.firedTime = null;
    }

    /**
     * Copies the other event's fields and stamps readTime as the fired time.
     */
    public NotifyInAppLogicEventData(@NonNull NotifyInAppLogicEventData eventData, @Nullable Long readTime) {
        this.name = eventData.name;
        this.timeout = eventData.timeout;
        this.value = eventData.value;
        this.firedTime = readTime;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not this type fails the cast with a ClassCastException.
        NotifyInAppLogicEventData anotherEvent = (NotifyInAppLogicEventData) o;
        // An event with no fired time counts as Long.MIN_VALUE, so it sorts before any event that
        // has fired.
        long timeSelf = (firedTime == null ? Long.MIN_VALUE : firedTime);
        long timeAnother = anotherEvent.firedTime == null ? Long.MIN_VALUE : anotherEvent.firedTime;
        return Long.valueOf(timeSelf).compareTo(timeAnother);
    }

}
