/*
 * Outcome of a show-condition check: success, a wrong app state, an invalid time, or unknown.
 */
package ru.pelraro.lanrabex.storage;

public enum ShowConditionResult {
    OK,
    REQUIRED_BACKGROUND,
    REQUIRED_FOREGROUND,
    BACKGROUND_TIME_INVALID,
    FOREGROUND_TIME_INVALID,
    UNKNOWN
}
