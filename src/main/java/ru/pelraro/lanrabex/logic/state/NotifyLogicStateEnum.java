package ru.pelraro.lanrabex.logic.state;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * States of a message's logic. Gson stores the constant names, and toString() is the value of the
 * NotifyMessageStateChanged event, so renaming a constant changes both.
 */
public enum NotifyLogicStateEnum implements Gsonable {
    INITIAL,
    PRE_SHOW,
    WAITING_FOR_CONTENT,
    WAITING_FOR_CONTENT_AND_EVENT,
    NOTIFIED,
    LANDED,
    COMPLETED
}
