package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Общие вспомогательные утилиты
 */
public class Utils {

    /**
     * Конвертация бандла в Map<String, String>
     *
     * @param bundle бандл
     * @return Map<String, String>
     */
    @Deprecated
    public static Map<String, String> unpackBundle(Bundle bundle) {
        // Null values are dropped and every other value is stored as its toString(). A null bundle
        // throws NullPointerException at keySet.
        final Map<String, String> result = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) {
                result.put(key, value.toString());
            }
        }
        return result;
    }

    /**
     * Обрезка длины параметров, чтобы каждый был не больше 200 символов
     *
     * @param data Map с данными
     * @return Map с обрезанными данными
     */
    public static Map<String, String> fitValue(final Map<String, String> data) {
        // Returns a new map and leaves the input untouched. A 250-char value becomes its first 200
        // chars, and shorter values are kept whole. A null value throws NullPointerException.
        final Map<String, String> newData = new HashMap<>(data.size());
        for (Map.Entry<String, String> param : data.entrySet()) {
            final String value = param.getValue();
            newData.put(param.getKey(), value.substring(0, Math.min(value.length(), 200)));
        }
        return newData;
    }
}
