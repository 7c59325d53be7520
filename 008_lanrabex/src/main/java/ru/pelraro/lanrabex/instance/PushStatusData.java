/*
 * Holds the stored payload of a push-status report: the metadata string, the status and the
 * timestamp. Its id joins all three values, so reports that differ in any of them have different
 * ids.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

class PushStatusData implements RequestPersistentId, Gsonable {
    final String metadata;
    final String status;
    final long timestamp;

    PushStatusData(@NonNull String metadata, @NonNull String status, long timestamp) {
        this.metadata = metadata;
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * The no-argument constructor leaves the fields empty; it serves building the object from
     * JSON.
     */
    private PushStatusData() {
        metadata = null;
        timestamp = 0;
        status = null;
    }

    public String getId() {
        // For example, metadata "m", status "shown" and timestamp 100 give
        // "push_status_m_shown_100".
        return String.format(Locale.US, "push_status_%s_%s_%d", metadata, status, timestamp);
    }
}
