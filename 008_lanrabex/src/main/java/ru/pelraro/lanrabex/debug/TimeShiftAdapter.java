/*
 * Supplies a list of signed time shifts for a picker and turns a chosen label back into
 * milliseconds. The constructor adds 32 entries, running from "-1 min" through "-1 year" and then
 * from "1 year" back down to "1 min". parseShift reads a "<number> <unit>" label.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

public class TimeShiftAdapter extends ArrayAdapter<String> {
	private final static String[] SHIFTS = new String[]{
			"1 min", "5 min", "30 min", "1 hour", "6 hours", "12 hours", "1 day", "2 days", "3 day", "1 week", "2 weeks", "1 month", "2 months", "3 months", "6 months", "1 year",
	};

	public TimeShiftAdapter(@NonNull Context context, @LayoutRes int resource) {
		super(context, resource);

		for (int i = 0; i < SHIFTS.length; i++) {
			add("-" + SHIFTS[i]);
		}

		// Adding the positive shifts in reverse order makes them mirror the negative ones around
		// the middle of the list.
		for (int i = SHIFTS.length - 1; i >= 0; i--) {
			add(SHIFTS[i]);
		}
	}

	/**
	 * Returns null for null input, for text that does not split into exactly two space-separated
	 * parts, for a non-numeric first part and for an unknown unit. The long value leads each
	 * product, so the arithmetic stays in long: "-1 hour" gives -3,600,000 and "1 year" gives
	 * 31,536,000,000.
	 */
	public static Long parseShift(String str) {
		if (str == null) {
			return null;
		}

		String[] split = str.split(" ");

		if (split.length != 2) {
			return null;
		}

		try {
			long value = Long.parseLong(split[0]);

			if (split[1].contains("min")) {
				return value * 60 * 1000;
			} else if (split[1].contains("hour")) {
				return value * 60 * 60 * 1000;
			} else if (split[1].contains("day")) {
				return value * 24 * 60 * 60 * 1000;
			} else if (split[1].contains("week")) {
				return value * 7 * 24 * 60 * 60 * 1000;
			} else if (split[1].contains("month")) {
				// A month counts as 31 days here, so "2 months" gives 5,356,800,000 ms.
				return value * 31 * 24 * 60 * 60 * 1000;
			} else if (split[1].contains("year")) {
				return value * 365 * 24 * 60 * 60 * 1000;
			} else {
				return null;
			}
		} catch (NumberFormatException ignored) {
			return null;
		}
	}
}
