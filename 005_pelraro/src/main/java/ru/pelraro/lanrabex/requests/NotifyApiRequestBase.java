/*
 * Base for requests to the notify API: it fixes the host, puts every method name under the api
 * path segment, asks for gzipped JSON bodies, and keeps the InstanceData config and persistent
 * request data that subclasses read. Subclasses supply getMethodName, and getApiPath joins it
 * under API_PATH. Serialization stores the data object's JSON so a request can be rebuilt, but a
 * ConstantRequestData yields an empty string. The static put helpers fill an org.json object,
 * skipping or rejecting nulls, and the debug variants let a value kept in a KeyValueStorage
 * replace the caller's value.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public abstract class NotifyApiRequestBase<T extends NotifyApiResponseBase> extends RequestBase<T> {
    /**
     * Tag under which putNonNull logs a missing value.
     */
    private static final String LOG_TAG = "NotifyApiRequestBase";

    /**
     * First path segment of the subclasses' method names, followed there by the instance id.
     */
    protected static final String INSTANCE_ENTITY = "instance";
    private static final String API_HOST = "https://notify-api.example/";
    private static final String API_PATH = "api";

    /**
     * Source of the Context handed to RequestBase and of the instance id used in method names.
     */
    protected final InstanceData config;
    /**
     * Returned as the persistent id and, unless it is a ConstantRequestData, serialized to JSON.
     */
    protected final RequestPersistentId data;

    protected NotifyApiRequestBase(@NonNull InstanceData config,
                                   @NonNull NetworkManager networkManager,
                                   @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                                   @NonNull RequestPersistentId data) {
        super(config.getContext(), networkManager, appStartConfig);
        this.config = config;
        this.data = data;
    }

    @NonNull
    @Override
    public String getApiHost() {
        return API_HOST;
    }

    @NonNull
    @Override
    public String getApiPath() {
        // Joins the fixed segment and the method name with a slash; a method name of
        // instance/abc/inapp gives api/instance/abc/inapp.
        return String.format(Locale.US, "%s/%s", API_PATH, getMethodName());
    }

    @Override
    public boolean postJsonData() {
        return true;
    }

    @Override
    public boolean postGzipData() {
        return true;
    }

    @Override
    public RequestPersistentId getRequestData() {
        return data;
    }

    @Override
    public RequestSerializedData getSerializedData() throws JsonParseException {
        // A ConstantRequestData yields an empty string. Any other data is written out whole, and
        // the subclasses' RequestSerializedData constructors parse that JSON back.
        if (data instanceof ConstantRequestData) {
            return new RequestSerializedData("");
        } else {
            return new RequestSerializedData(JsonParser.toJson(data));
        }
    }

    static void putNullable(@NonNull JSONObject json,
                            @NonNull final String key,
                            @Nullable final Object value) throws JSONException {
        // A null value leaves the key absent instead of writing a JSON null.
        if (value != null) {
            json.put(key, value);
        }
    }

    static void putNonNull(@NonNull JSONObject json,
                           @NonNull final String key,
                           @Nullable final Object value) throws JSONException {
        // A null value is logged with the key name and rejected with IllegalArgumentException, so
        // the key never reaches the JSON.
        if (value != null) {
            json.put(key, value);
        } else {
            FileLog.e(LOG_TAG, String.format(Locale.US, "Argument %s can't be null", key));
            throw new IllegalArgumentException("Argument can't be null");
        }
    }

    // A value stored under the same key in the debug storage overrides the given one
    static <T extends Object> void putDebugNullable(@NonNull JSONObject json,
                                                    @NonNull final String key,
                                                    @Nullable final Object defaultValue,
                                                    @NonNull Class<T> c,
                                                    @NonNull KeyValueStorage debugStorage) throws JSONException {
        final T valueFromDebugStorage;
        // Picks the storage getter that matches the requested class; any class other than String,
        // Long or Integer reads nothing, so the default is used.
        if (c == String.class) {
            valueFromDebugStorage = (T) debugStorage.getValue(key);
        } else if (c == Long.class) {
            valueFromDebugStorage = (T) debugStorage.getLongValue(key, null);
        } else if (c == Integer.class) {
            valueFromDebugStorage = (T) debugStorage.getIntegerValue(key, null);
        } else {
            valueFromDebugStorage = null;
        }
        // A stored value wins: a stored Long 5 under key ts replaces a default of 10. With no
        // stored entry, 10 is put, and a null default then leaves the key out.
        if (valueFromDebugStorage != null) {
            NotifyApiRequestBase.putNullable(json, key, valueFromDebugStorage);
        } else {
            NotifyApiRequestBase.putNullable(json, key, defaultValue);
        }
    }

    // A value stored under the same key in the debug storage overrides the given one
    static <T extends Object> void putDebugNonNull(@NonNull JSONObject json,
                                                   @NonNull final String key,
                                                   @Nullable final Object defaultValue,
                                                   @NonNull Class<T> c,
                                                   @NonNull KeyValueStorage debugStorage) throws JSONException {
        final T valueFromDebugStorage;
        if (c == String.class) {
            valueFromDebugStorage = (T) debugStorage.getValue(key);
        } else if (c == Long.class) {
            valueFromDebugStorage = (T) debugStorage.getLongValue(key, null);
        } else if (c == Integer.class) {
            valueFromDebugStorage = (T) debugStorage.getIntegerValue(key, null);
        } else {
            valueFromDebugStorage = null;
        }
        // If both the stored value and the default are null, putNonNull logs the key and throws
        // IllegalArgumentException.
        if (valueFromDebugStorage != null) {
            NotifyApiRequestBase.putNonNull(json, key, valueFromDebugStorage);
        } else {
            NotifyApiRequestBase.putNonNull(json, key, defaultValue);
        }
    }
}
