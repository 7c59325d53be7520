/*
 * Provides the shared base for API requests whose payload is a RequestPersistentId. It keeps the
 * instance config and the payload, and builds the request path as "api/" followed by the
 * subclass's getMethodName(). It serializes the payload to JSON so a request can be stored and
 * later rebuilt from that JSON. Static helpers write fields into a JSONObject, either skipping or
 * rejecting null values. The debug variants first look in a KeyValueStorage for a value stored
 * under the same field name, and use it in place of the caller's default.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.response.StatusResponse;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * T is the response type a subclass parses its answer into, and it is bounded to StatusResponse.
 */
public abstract class ApiRequestBase<T extends StatusResponse> extends RequestBase<T> {
    private static final String LOG_TAG = "NotifyApiRequestBase";

    private static final String API_HOST = "https://api.example/";
    private static final String API_PATH = "api";
    protected static final String INSTANCE_ENTITY = "instance";

    /**
     * The payload is held as the interface type, and subclasses cast it back to their own payload
     * class. Each subclass constructor must therefore pass exactly the class its methods cast to.
     */
    protected final RequestPersistentId data;
    protected final InstanceData config;

    protected ApiRequestBase(@NonNull InstanceData config, @NonNull NetworkManager networkManager,
            @NonNull ApplicationStartConfig startConfig, @NonNull RequestPersistentId data) {
        // The Android context comes from config, so config has to be non-null before the
        // superclass constructor runs.
        super(config.getContext(), networkManager, startConfig);
        this.config = config;
        this.data = data;
    }

    protected String getApiHost() {
        return API_HOST;
    }

    @NonNull
    protected String getApiPath() {
        // Locale.US keeps the formatting independent of the device locale. For example, a method
        // name of "instance/42/inapp" gives the path "api/instance/42/inapp".
        return String.format(Locale.US, "%s/%s", API_PATH, getMethodName());
    }

    protected boolean postJsonData() {
        return true;
    }

    protected boolean postGzipData() {
        return true;
    }

    protected RequestPersistentId getRequestData() {
        return data;
    }

    @Override
    public RequestSerializedData getSerializedData() {
        // A ConstantRequestData payload is stored as an empty string rather than as its fields.
        if (data instanceof ConstantRequestData) {
            return new RequestSerializedData("");
        }
        // Any other payload becomes JSON. Subclass constructors that take a RequestSerializedData
        // parse it back with their concrete payload class.
        return new RequestSerializedData(JsonParser.toJson(data));
    }

    /**
     * A null value leaves the field absent instead of writing a JSON null, and it keeps any value
     * already stored under that key.
     */
    static void putNullable(@NonNull JSONObject jsonObject, @NonNull String fieldName,
            @Nullable Object fieldData) throws JSONException {
        if (fieldData == null) {
            return;
        }
        jsonObject.put(fieldName, fieldData);
    }

    /**
     * On null, it logs the field name and throws IllegalArgumentException without touching the
     * object. Other values are put as given.
     */
    static void putNonNull(@NonNull JSONObject jsonObject, @NonNull String fieldName,
            @Nullable Object fieldData) throws JSONException {
        if (fieldData == null) {
            FileLog.e(LOG_TAG, String.format(Locale.US,
                    "Argument %s can't be null", fieldName));
            throw new IllegalArgumentException("Argument can't be null");
        }
        jsonObject.put(fieldName, fieldData);
    }

    /**
     * The stored override is looked up by fieldName and read with the getter that matches
     * valueClass, which must be String, Long or Integer. With any other class the lookup is
     * skipped and defaultData is used. For example, with Long.class and 5 stored under "ts", the
     * field gets 5 whatever defaultData is.
     */
    static <T> void putDebugNullable(@NonNull JSONObject jsonObject, @NonNull String fieldName,
            @Nullable Object defaultData, @NonNull Class<T> valueClass,
                    @NonNull KeyValueStorage keyValueStorage) throws JSONException {
        boolean isDataProvided = false;
        if (valueClass == String.class) {
            final String debugData = keyValueStorage.getValue(fieldName);
            if (debugData != null) {
                isDataProvided = true;
                putNullable(jsonObject, fieldName, debugData);
            }
        } else if (valueClass == Long.class) {
            final Long debugData = keyValueStorage.getLongValue(fieldName, null);
            if (debugData != null) {
                isDataProvided = true;
                putNullable(jsonObject, fieldName, debugData);
            }
        } else if (valueClass == Integer.class) {
            final Integer debugData = keyValueStorage.getIntegerValue(fieldName, null);
            if (debugData != null) {
                isDataProvided = true;
                putNullable(jsonObject, fieldName, debugData);
            }
        }
        // The default is written only when no override was found. A null default then leaves the
        // field out.
        if (!isDataProvided) {
            putNullable(jsonObject, fieldName, defaultData);
        }
    }

    /**
     * This works like putDebugNullable, but each write goes through putNonNull. If no override
     * exists and defaultData is null, it throws IllegalArgumentException.
     */
    static <T> void putDebugNonNull(@NonNull JSONObject jsonObject, @NonNull String fieldName,
            @Nullable Object defaultData, @NonNull Class<T> valueClass,
            @NonNull KeyValueStorage keyValueStorage) throws JSONException {
        boolean isDataProvided = false;
        if (valueClass == String.class) {
            final String debugData = keyValueStorage.getValue(fieldName);
            if (debugData != null) {
                isDataProvided = true;
                putNonNull(jsonObject, fieldName, debugData);
            }
        } else if (valueClass == Long.class) {
            final Long debugData = keyValueStorage.getLongValue(fieldName, null);
            if (debugData != null) {
                isDataProvided = true;
                putNonNull(jsonObject, fieldName, debugData);
            }
        } else if (valueClass == Integer.class) {
            final Integer debugData = keyValueStorage.getIntegerValue(fieldName, null);
            if (debugData != null) {
                isDataProvided = true;
                putNonNull(jsonObject, fieldName, debugData);
            }
        }
        if (!isDataProvided) {
            putNonNull(jsonObject, fieldName, defaultData);
        }
    }
}
