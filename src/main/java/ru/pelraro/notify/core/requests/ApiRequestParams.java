package ru.pelraro.notify.core.requests;

import java.util.HashMap;
import java.util.Map;

/**
 * Query parameters of a request.
 */
public class ApiRequestParams extends HashMap<String, String> {

    /**
     * The total length of all keys and values.
     */
    public int getCharLength() {
        int length = 0;
        for (Map.Entry<String, String> entry : entrySet()) {
            length += entry.getKey().length() + (entry.getValue() == null ? 0 : entry.getValue().length());
        }
        return length;
    }
}
