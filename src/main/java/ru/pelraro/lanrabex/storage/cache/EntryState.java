/*
 * Download state of one content entry kept by the notification store.
 */
package ru.pelraro.lanrabex.storage.cache;

public enum EntryState {
    INITIAL, DOWNLOADING, NOT_DOWNLOADED, READY
}
