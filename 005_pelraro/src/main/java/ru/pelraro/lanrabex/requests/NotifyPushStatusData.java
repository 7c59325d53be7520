/*
 * Immutable record of one push status report that also supplies its persistent id. getId joins the
 * prefix, id, status and timestamp with underscores, so id m1, status shown and timestamp 1000
 * give push_status_m1_shown_1000.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

class NotifyPushStatusData implements RequestPersistentId, Gsonable {
    public static final String ID = String.format(Locale.US, "push_status");

    final String id;
    final String status;
    final long timestamp;

    NotifyPushStatusData(@NonNull String id, @NonNull String status, long timestamp) {
        this.id = id;
        this.status = status;
        this.timestamp = timestamp;
    }

    private NotifyPushStatusData() {
        this.id = null;
        this.timestamp = 0;
        this.status = null;
    }

    @Override
    public String getId() {
        return String.format(Locale.US, "%s_%s_%s_%d", ID, id, status, timestamp);
    }
}
