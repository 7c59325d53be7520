/*
 * Holds a fixed array of four string constants and a helper that turns a string's length into one
 * digit.
 */
package app.notify;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DigitValueUtils {

    public static final String[] defaultValues = new String[]{"9774d56d682e549c", "unknown", "", "null"};

    @NonNull
    public static String lengthDigit(@Nullable String value) {
        // Keeps only the last decimal digit of the length, so a 23-character value gives "3"; null
        // gives "0", as does the empty string.
        return value == null ? "0" : String.valueOf(value.length() % 10);
    }
}
