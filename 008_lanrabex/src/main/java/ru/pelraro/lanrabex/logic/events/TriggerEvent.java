/*
 * Holds one trigger event of an in-app message and, once it has fired, the time at which it fired;
 * the ordering puts unfired events before fired ones.
 */
package ru.pelraro.lanrabex.logic.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Trigger;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Объект, содержащий отложенные события инапп.
 *
 */
public final class TriggerEvent implements Comparable, Gsonable {

    /**
     * Имя события.
     *
     */
    @NonNull
    public String name = null;

    /**
     * Задержка показа для данного события
     */
    @Nullable
    public Integer delay = null;

    /**
     * Фильтр события.
     *
     */
    @Nullable
    public String filter = null;

    /**
     * Null until the event fires; after that it holds the fire time in ms, to which delay is
     * added.
     */
    @Nullable
    public Long firedAt = null;

    /**
     * Пустой конструктор для сериализации в Json.
     *
     */
    public TriggerEvent() {
    }

    /**
     * Builds the pending form from the trigger definition, rejecting a blank name and defaulting
     * delay to 0.
     */
    public TriggerEvent(Trigger.TriggerEvent event) {
        name = NotifyGcmMessage.requireNonEmpty(event.name, "TriggerEventName");
        delay = event.delay == null ? 0 : event.delay;
        filter = event.filter;
        firedAt = null;
    }

    public TriggerEvent(TriggerEvent event, @Nullable Long firedAt) {
        name = event.name;
        delay = event.delay;
        filter = event.filter;
        this.firedAt = firedAt;
    }

    /**
     * A null firedAt counts as Long.MIN_VALUE, so unfired events sort first and fired ones follow
     * by ascending time.
     */
    @Override
    public final int compareTo(Object o) {
        final TriggerEvent other = (TriggerEvent) o;
        return Long.valueOf(firedAt == null ? Long.MIN_VALUE : firedAt)
                .compareTo(other.firedAt == null ? Long.MIN_VALUE : other.firedAt);
    }
}
