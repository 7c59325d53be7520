/*
 * Turns push payloads and token requests into message-bus posts. processMessage flattens a Bundle
 * into a string map and converts each value that parses as a JSON object or array into that
 * structure. It then posts the whole message as JSON text together with the server id.
 * refreshToken posts a token request with no argument. checkLanrabexMessage filters a payload by
 * its source key and its sender, so the caller can decide whether to pass it to processMessage. No
 * state is kept: every method is static, and the private constructor stops instances.
 */
package ru.pelraro.notify.core.gcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Entry points for push messages and token changes coming from the platform service.
 */
public final class GcmProcessService {

    private static final String TAG = "GcmProcessService";
    private static final String SOURCE_KEY = "source";
    private static final String SOURCE = "lanrabex";

    private GcmProcessService() {
    }

    /**
     * Posts GCM_MESSAGE_RECEIVED(serverId, message JSON). Values holding JSON objects or arrays
     * are embedded as such; the rest stay strings.
     */
    public static void processMessage(@NonNull Context context, @NonNull String serverId,
                                      @NonNull Map<String, String> data) {
        JSONObject message = new JSONObject();
        try {
            // Key order follows the map's iteration order; with a map from toMap that order is not
            // fixed, and the JSON object does not depend on it.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                message.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
        } catch (JSONException e) {
            // On failure nothing is posted at all: the message is dropped whole rather than sent
            // with some keys missing.
            FileLog.e(TAG, "Failed to read push message", e);
            return;
        }
        InternalFactory.post(context, MessageBusUtils.createMultipleArgs(
                BusMessageType.GCM_MESSAGE_RECEIVED, serverId, message.toString()));
    }

    public static void processMessage(@NonNull Context context, @NonNull String serverId,
                                      @NonNull Bundle data) {
        processMessage(context, serverId, toMap(data));
    }

    /**
     * Asks for the push token anew.
     */
    public static void refreshToken(@NonNull Context context) {
        InternalFactory.post(context, MessageBusUtils.createOneArg(BusMessageType.GCM_REFRESH_TOKEN, null));
    }

    /**
     * Tells a message of this SDK: its source is this SDK's and it comes from this app's server id
     * (or from no sender at all).
     */
    public static boolean checkLanrabexMessage(@NonNull Context context, @Nullable String from,
                                               @NonNull Map<String, String> data) {
        // SOURCE.equals is null-safe, so a payload without the source key gives false. A null or
        // empty sender skips the server-id check, so from = null with a matching source gives
        // true.
        return SOURCE.equals(data.get(SOURCE_KEY))
                && (TextUtils.isEmpty(from) || InternalFactory.checkServerId(context, from));
    }

    public static boolean checkLanrabexMessage(@NonNull Context context, @Nullable String from,
                                               @NonNull Bundle data) {
        return checkLanrabexMessage(context, from, toMap(data));
    }

    private static Map<String, String> toMap(Bundle data) {
        HashMap<String, String> map = new HashMap<>();
        // Non-null values of any type are kept through toString(), so an int 5 becomes "5". Keys
        // mapped to null are dropped, so processMessage never sees them.
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value != null) {
                map.put(key, value.toString());
            }
        }
        return map;
    }

    private static Object toJsonValue(@Nullable String value) {
        if (value != null) {
            // Trimming only decides whether to try parsing. If parsing fails, the original
            // untrimmed value is returned, so " {bad" stays " {bad".
            String trimmed = value.trim();
            try {
                if (trimmed.startsWith("{")) {
                    return new JSONObject(trimmed);
                }
                if (trimmed.startsWith("[")) {
                    return new JSONArray(trimmed);
                }
            } catch (JSONException e) {
                // not JSON: kept as text
            }
        }
        // A null value becomes JSONObject.NULL so the key still appears as JSON null. A plain
        // string such as "42" stays the string "42", not a number.
        return value == null ? JSONObject.NULL : value;
    }
}
