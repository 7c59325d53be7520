/*
 * Helpers for API requests: flattening a Bundle into a string map, capping map values at 200
 * characters, and building an MD5 request signature from the method, the sorted encoded parameters
 * and the token.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import ru.pelraro.notify.core.requests.ApiRequestParams;

public class Utils {

    @Deprecated
    public static Map<String, String> unpackBundle(Bundle bundle) {
        HashMap<String, String> result = new HashMap<>();

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values are skipped, so their keys are absent from the result.
            if (value == null) continue;
            result.put(key, value.toString());
        }

        return result;
    }

    public static Map<String, String> fitValue(Map<String, String> map) {
        HashMap<String, String> result = new HashMap<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String value = entry.getValue();
            // A 250-character value keeps its first 200 characters; shorter values are copied
            // whole.
            result.put(entry.getKey(), value.substring(0, Math.min(value.length(), 200)));
        }
        return result;
    }

    @NonNull
    public static String getSignature(@NonNull String method,
                                      @NonNull ApiRequestParams params,
                                      @NonNull String token) throws UnsupportedEncodingException {
        // The TreeSet sorts each key+encoded-value string, so the signature does not depend on map
        // order; for example {b:"1", a:"x y"} gives "ax+y" then "b1".
        TreeSet<String> fullParams = new TreeSet<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            fullParams.add(entry.getKey() + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
        }

        StringBuilder queryString = new StringBuilder(params.getCharLength());
        for (String queryItem : fullParams) {
            queryString.append(queryItem);
        }

        // The MD5 input is the method, then the joined parameters, then the token's hex form.
        return ru.pelraro.notify.core.utils.Utils.stringToMD5(String.format("%s%s%s", method, queryString.toString(),
                ru.pelraro.notify.core.utils.Utils.getHexString(token)));
    }
}
