/*
 * Serializable data for one push status report: the metadata id, the status and the timestamp,
 * with a request id built from all three.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyPushStatusData implements Gsonable, RequestPersistentId {
    public final String id;
    public final String status;
    public final long timestamp;

    @Override
    public String getId() {
        // Reports that differ in any field get distinct ids; id "m1", status "opened" and
        // timestamp 5 give "push_status_m1_opened_5".
        return String.format(Locale.US, "push_status_%s_%s_%d", id, status, timestamp);
    }

    public NotifyPushStatusData(@NonNull String id,
                                @NonNull String status,
                                long timestamp) {
        this.id = id;
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * No-arg constructor for JSON parsing; the fields are filled from the stored JSON.
     */
    @SuppressWarnings("unused")
    private NotifyPushStatusData() {
        id = null;
        status = null;
        timestamp = 0;
    }
}
