/*
 * Fills a spinner with relative time intervals and turns a chosen label back into milliseconds.
 * The constructor adds each base label twice, once with a minus sign and once without, and
 * parseIntervalMillis reads the sign and unit back from that text.
 */
package app.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

public class IntervalSpinnerAdapter extends ArrayAdapter<String> {

    private static final String[] intervals = new String[] {
            "1 min", "5 min", "30 min", "1 hour", "6 hours", "12 hours", "1 day",
            "2 days", "3 day", "1 week", "2 weeks", "1 month", "2 months", "3 months", "6 months",
            "1 year"
    };

    public IntervalSpinnerAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);

        // The resulting order is "-1 min" … "-1 year", then "1 year" … "1 min", so the negative
        // and positive halves meet at one year.
        for (int i = 0; i < intervals.length; i++) {
            add("-" + intervals[i]);
        }
        for (int i = intervals.length - 1; i >= 0; i--) {
            add(intervals[i]);
        }
    }

    /**
     * Expects exactly "<number> <unit>", and a leading minus parses into a negative value, e.g.
     * "-2 days" gives -2 * 86,400,000 = -172,800,000. Null input, a wrong word count, a
     * non-numeric count or an unknown unit each return null.
     */
    public static Long parseIntervalMillis(String str) {
        if (str == null) {
            return null;
        }
        String[] splitted = str.split(" ");
        if (splitted.length != 2) {
            return null;
        }
        try {
            long value = Long.parseLong(splitted[0]);
            if (splitted[1].contains("min")) {
                return value * 60L * 1000L;
            } else if (splitted[1].contains("hour")) {
                return value * 60L * 60L * 1000L;
            } else if (splitted[1].contains("day")) {
                return value * 24L * 60L * 60L * 1000L;
            } else if (splitted[1].contains("week")) {
                return value * 7L * 24L * 60L * 60L * 1000L;
            } else if (splitted[1].contains("month")) {
                return value * 31L * 24L * 60L * 60L * 1000L;
            } else if (splitted[1].contains("year")) {
                return value * 365L * 24L * 60L * 60L * 1000L;
            }
            return null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
