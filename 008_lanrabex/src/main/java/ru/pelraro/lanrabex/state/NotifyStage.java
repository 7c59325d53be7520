/*
 * Names the stages a NotifyState can hold, marked Gsonable for serialization.
 */
package ru.pelraro.lanrabex.state;

import ru.pelraro.notify.core.utils.Gsonable;

public enum NotifyStage implements Gsonable {
    INITIAL,
    WAITING_FOR_CONTENT,
    WAITING_FOR_EVENT,
    WAITING_FOR_CONTENT_AND_EVENT,
    READY,
    NOTIFIED,
    LANDED,
    COMPLETED
}
