package ru.pelraro.notify.core.ui.notifications;

/**
 * The ordinal is the system notification id, so the order must not change.
 */
public enum NotificationId {
    CONTENT,
    SMS_CODE
}
