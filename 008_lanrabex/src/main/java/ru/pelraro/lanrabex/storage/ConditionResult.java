/*
 * Package-private set of outcomes that a storage condition check can report.
 */
package ru.pelraro.lanrabex.storage;

enum ConditionResult {
    OK, REQUIRED_BACKGROUND, REQUIRED_FOREGROUND, BACKGROUND_TIME_INVALID, FOREGROUND_TIME_INVALID, UNKNOWN
}
