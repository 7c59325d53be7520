/*
 * Fills a dropdown adapter with signed time-interval labels and turns a chosen label back into
 * milliseconds. The constructor adds the labels in a mirrored order, negative then positive, so
 * the list runs from "-1 min" out to "-1 year" and then from "1 year" back down to "1 min".
 * parseDuration reads the leading signed number and picks the unit by substring, so negative
 * labels give negative offsets.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

public final class IntervalAdapter extends ArrayAdapter<String> {

    /**
     * Order is shortest to longest, and the constructor's two loops depend on it to build the
     * mirrored list.
     */
    private static final String[] durationLabels = {
            "1 min",
            "5 min",
            "30 min",
            "1 hour",
            "6 hours",
            "12 hours",
            "1 day",
            "2 days",
            "3 day",
            "1 week",
            "2 weeks",
            "1 month",
            "2 months",
            "3 months",
            "6 months",
            "1 year"
    };

    public IntervalAdapter(@NonNull Context context) {
        // Android framework layout resource id
        super(context, 17367058);

        // The first pass adds each label with a minus prefix, shortest first.
        for (int pos = 0; pos < durationLabels.length; pos++) {
            add("-" + durationLabels[pos]);
        }

        // The second pass walks backwards, so the unsigned labels run from longest to shortest.
        for (int pos = durationLabels.length - 1; pos >= 0; pos--) {
            add(durationLabels[pos]);
        }
    }

    /**
     * Returns null for null input, for input that is not exactly two space-separated tokens, for a
     * non-numeric first token and for an unknown unit.
     */
    public static Long parseDuration(String duration) {
        if (duration == null) {
            return null;
        }

        final String[] split = duration.split(" ");
        if (split.length != 2) {
            return null;
        }

        try {
            // parseLong accepts the leading minus, so "-5 min" gives -5 * 60 * 1000 = -300000.
            long durationValue = Long.parseLong(split[0]);
            if (split[1].contains("min")) {
                return durationValue * 60L * 1000L;
            }

            if (split[1].contains("hour")) {
                return durationValue * 60L * 60L * 1000L;
            }

            if (split[1].contains("day")) {
                return durationValue * 24L * 60L * 60L * 1000L;
            }

            if (split[1].contains("week")) {
                return durationValue * 7L * 24L * 60L * 60L * 1000L;
            }

            // A month is counted as 31 days, so "1 month" gives 2678400000 ms.
            if (split[1].contains("month")) {
                return durationValue * 31L * 24L * 60L * 60L * 1000L;
            }

            if (split[1].contains("year")) {
                return durationValue * 365L * 24L * 60L * 60L * 1000L;
            }

            return null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
