package ru.pelraro.notify.core.utils;

/**
 * Why a push token check runs: once (after a user id change) or on the periodic alarm.
 */
public enum GCMTokenCheckType {
    ONCE,
    PERIODIC
}
