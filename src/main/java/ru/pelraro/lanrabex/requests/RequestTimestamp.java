/*
 * A Gson-serializable pair of an id and a boxed timestamp, used in the lists passed to in-app and
 * banner requests.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.utils.Gsonable;

public class RequestTimestamp implements Gsonable {

    public String id;
    public Long ts;

    public RequestTimestamp() {
    }

    public RequestTimestamp(final String id, final Long ts) {
        this.id = id;
        this.ts = ts;
    }

    @NonNull
    @Override
    public String toString() {
        // Locale.US keeps the text the same on every device. A null field prints as "null", as in
        // "Timestamp(a,null)".
        return String.format(Locale.US, "Timestamp(%s,%s)", id, ts);
    }
}
