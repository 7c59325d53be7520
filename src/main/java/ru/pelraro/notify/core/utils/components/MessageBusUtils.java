/*
 * Builds android.os.Message objects for the bus and reads typed arguments back out of them.
 * createOneArg stores the BusMessageType ordinal in what and the argument in obj, and
 * createMultipleArgs sends its varargs array down the same path, so the positional getters cast
 * obj to Object[] and index it. Every getter goes through cast, which checks the value against the
 * requested class and throws IllegalArgumentException naming the message type; the list and map
 * getters also check each element. getType maps what back to the enum by ordinal, so sender and
 * receiver must share the same BusMessageType order.
 */
package ru.pelraro.notify.core.utils.components;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.notify.core.utils.FileLog;

/**
 * Packs bus arguments into Message.obj (one argument as is, several as an Object[]) and reads
 * them back by position and class. A single argument read with getArg must be present; positional
 * arguments may be null. An argument of another class is an IllegalArgumentException.
 */
public final class MessageBusUtils {

    /**
     * Chooses whether getType logs the decoded message; EXTENDED writes the type and its arguments
     * at verbose level.
     */
    public enum TraceType {
        NONE,
        EXTENDED
    }

    private MessageBusUtils() {
    }

    @NonNull
    public static Message createOneArg(@NonNull BusMessageType type, @Nullable Object arg) {
        final Message msg = Message.obtain();
        // The ordinal is the stored form of the type, and getType and cast index values() with it,
        // so reordering the enum changes which type an existing Message decodes to.
        msg.what = type.ordinal();
        msg.obj = arg;
        return msg;
    }

    @NonNull
    public static Message createMultipleArgs(@NonNull BusMessageType type, Object... args) {
        // The varargs array itself becomes obj, so even one argument passed here must be read by
        // position: createMultipleArgs(t, "a") needs getArg(msg, String.class, 0), and getArg(msg,
        // String.class) would reject the Object[].
        return createOneArg(type, args);
    }

    @NonNull
    public static <T> T getArg(@NonNull Message msg, @NonNull Class<T> cls) {
        return cast(msg, msg.obj, cls, false);
    }

    public static <T> T getArg(@NonNull Message msg, @NonNull Class<T> cls, int index) {
        // Positional read: obj that is not an Object[] gives ClassCastException and an index past
        // its length gives ArrayIndexOutOfBoundsException, not the IllegalArgumentException from
        // cast; a null slot is accepted.
        return cast(msg, ((Object[]) msg.obj)[index], cls, true);
    }

    @Nullable
    public static <T> T getNullableArg(@NonNull Message msg, @NonNull Class<T> cls) {
        return cast(msg, msg.obj, cls, true);
    }

    @NonNull
    public static <T> List<T> getArgList(@NonNull Message msg, @NonNull Class<T> cls) {
        // The list itself must be present, but its elements may be null; each non-null element
        // must be an instance of cls.
        return checkList(msg, cast(msg, msg.obj, List.class, false), cls);
    }

    public static <T> List<T> getArgList(@NonNull Message msg, @NonNull Class<T> cls, int index) {
        return checkList(msg, getArg(msg, List.class, index), cls);
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getArgMap(@NonNull Message msg, @NonNull Class<K> keyClass,
                                             @NonNull Class<V> valueClass, int index) {
        // A null map is returned as null; otherwise every key and value is checked, nulls allowed,
        // before the unchecked cast.
        final Map<?, ?> map = getArg(msg, Map.class, index);
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                cast(msg, entry.getKey(), keyClass, true);
                cast(msg, entry.getValue(), valueClass, true);
            }
        }
        return (Map<K, V>) map;
    }

    @NonNull
    public static BusMessageType getType(@NonNull Message msg, @NonNull String tag) {
        return getType(msg, tag, TraceType.NONE);
    }

    @NonNull
    public static BusMessageType getType(@NonNull Message msg, @NonNull String tag, @NonNull TraceType trace) {
        // A what outside the enum's range throws ArrayIndexOutOfBoundsException here.
        final BusMessageType type = BusMessageType.values()[msg.what];
        if (trace == TraceType.EXTENDED) {
            // Multi-argument messages are printed element by element through Arrays.toString
            // instead of as the array's identity string.
            FileLog.v(tag, "handle %s %s", type,
                    msg.obj instanceof Object[] ? Arrays.toString((Object[]) msg.obj) : msg.obj);
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> checkList(@NonNull Message msg, @Nullable List<?> list, @NonNull Class<T> cls) {
        if (list != null) {
            for (Object item : list) {
                cast(msg, item, cls, true);
            }
        }
        // The unchecked cast holds because every element was checked above; the list is returned
        // as is, not copied.
        return (List<T>) list;
    }

    private static <T> T cast(@NonNull Message msg, @Nullable Object value, @NonNull Class<T> cls, boolean nullable) {
        // A null is rejected only when nullable is false, and a non-null value is rejected when it
        // is not an instance of cls; for example an Integer 5 read as String gives "<type>:
        // expected String, got Integer".
        if (value == null ? !nullable : !cls.isInstance(value)) {
            throw new IllegalArgumentException(String.format("%s: expected %s, got %s",
                    BusMessageType.values()[msg.what], cls.getSimpleName(),
                    value == null ? "null" : value.getClass().getSimpleName()));
        }
        return cls.cast(value);
    }
}
