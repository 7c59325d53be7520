package ru.pelraro.notify.core.api;

/**
 * Whether library alarms may wake the device up.
 */
public enum BackgroundAwakeMode {
    ENABLED,
    DISABLED
}
