/*
 * Supplies the choices for shifting a debug time value and turns a chosen label into milliseconds.
 * The constructor fills the adapter with every preset twice, once negated and once plain.
 * parseShift turns a "<number> <unit>" label back into a signed millisecond offset.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

public class TimeShiftAdapter extends ArrayAdapter<String> {

    private static final String[] SHIFTS = {
            "1 min", "5 min", "30 min", "1 hour", "6 hours", "12 hours", "1 day",
            "2 days", "3 day", "1 week", "2 weeks", "1 month", "2 months", "3 months", "6 months", "1 year"
    };

    public TimeShiftAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
        // Entries run from "-1 min" out to "-1 year", then from "1 year" back to "1 min", giving
        // 32 items with the largest shifts meeting in the middle.
        for (int i = 0; i < SHIFTS.length; ++i) add("-" + SHIFTS[i]);
        for (int i = SHIFTS.length - 1; i >= 0; --i) add(SHIFTS[i]);
    }

    public static Long parseShift(String shift) {
        if (shift == null) return null;
        // The label must split on spaces into exactly two parts, number then unit; anything else
        // returns null.
        String[] shiftName = shift.split(" ");
        if (shiftName.length != 2) return null;

        try {
            // Long.parseLong accepts the leading minus, so "-2 hours" becomes -2 * 3,600,000 =
            // -7,200,000 ms.
            long val = Long.parseLong(shiftName[0]);
            // Units are matched by substring, so "day", "days" and "3 day" all reach the day
            // branch.
            if (shiftName[1].contains("min")) {
                val = val * 60 * 1000;
            } else if (shiftName[1].contains("hour")) {
                val = val * 60 * 60 * 1000;
            } else if (shiftName[1].contains("day")) {
                val = val * 24 * 60 * 60 * 1000;
            } else if (shiftName[1].contains("week")) {
                val = val * 7 * 24 * 60 * 60 * 1000;
            } else if (shiftName[1].contains("month")) {
                // A month counts as 31 days and a year, below, as 365 days, so "1 month" gives
                // 2,678,400,000 ms.
                val = val * 31 * 24 * 60 * 60 * 1000;
            } else if (shiftName[1].contains("year")) {
                val = val * 365 * 24 * 60 * 60 * 1000;
            } else {
                return null;
            }
            return val;
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
