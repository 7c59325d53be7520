/*
 * Lists time offsets for a picker and converts a chosen label back into milliseconds. The
 * constructor first adds every shift negated, from smallest to largest, then the positive shifts
 * from largest to smallest. parseShift turns one such "count unit" label into a signed millisecond
 * value.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

public class TimeShiftAdapter extends ArrayAdapter<String> {

    private static final String[] SHIFTS = new String[] {
            "1 min", "5 min", "30 min", "1 hour", "6 hours", "12 hours",
            "1 day", "2 days", "3 day", "1 week", "2 weeks", "1 month", "2 months", "3 months",
            "6 months", "1 year"
    };

    public TimeShiftAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
        // Resulting order: "-1 min" … "-1 year", then "1 year" … "1 min".
        for (int i = 0; i < SHIFTS.length; i++) {
            add("-" + SHIFTS[i]);
        }
        for (int i = SHIFTS.length - 1; i >= 0; i--) {
            add(SHIFTS[i]);
        }
    }

    /**
     * Returns null for null input, for anything that does not split into exactly two
     * space-separated tokens, for a non-numeric count, or for an unknown unit. Example: "-5 min"
     * gives -5 × 60 × 1000 = -300000.
     */
    public static Long parseShift(String shift) {
        if (shift == null) {
            return null;
        }
        final String[] values = shift.split(" ");
        if (values.length != 2) {
            return null;
        }
        try {
            final long multiplier = Long.parseLong(values[0]);
            // Units are matched by substring in this order, so plurals such as "hours" and "days"
            // also match; a month counts as 31 days and a year as 365.
            if (values[1].contains("min")) {
                return multiplier * 60 * 1000;
            } else if (values[1].contains("hour")) {
                return multiplier * 60 * 60 * 1000;
            } else if (values[1].contains("day")) {
                return multiplier * 24 * 60 * 60 * 1000;
            } else if (values[1].contains("week")) {
                return multiplier * 7 * 24 * 60 * 60 * 1000;
            } else if (values[1].contains("month")) {
                // Example: "2 months" gives 2 × 31 × 86400000 = 5356800000.
                return multiplier * 31 * 24 * 60 * 60 * 1000;
            } else if (values[1].contains("year")) {
                return multiplier * 365 * 24 * 60 * 60 * 1000;
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

    }
}
