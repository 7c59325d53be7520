/*
 * Shared base for the requests in this package: it holds the instance configuration and the
 * persistent request data, fixes the host, path and body format, and writes the data as JSON so a
 * request can be stored and rebuilt. Subclasses supply getMethodName, which getApiPath prefixes
 * with "api", and read their own data type by casting data. The static put helpers fill JSONObject
 * bodies, and the putDebug variants let a value kept in a KeyValueStorage under the field's name
 * replace the given default.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotificationFactory;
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
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public abstract class NotifyApiRequestBase<T extends NotifyApiResponseBase> extends RequestBase<T> {

    /**
     * Instance settings; subclasses read its id to build the method path.
     */
    @NonNull
    public final InstanceData config;

    /**
     * Payload that identifies this request and is written out by getSerializedData; subclasses
     * cast it to their own data class.
     */
    @NonNull
    public final RequestPersistentId data;

    public NotifyApiRequestBase(@NonNull InstanceData config,
                                @NonNull NetworkManager networkManager,
                                @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                                @NonNull final RequestPersistentId data) {
        // The context handed to RequestBase comes from the instance configuration, not from a
        // separate argument.
        super(config.getContext(), networkManager, startConfig);
        this.config = config;
        this.data = data;
    }

    /**
     * Leaves the key out entirely when value is null, so the JSON has no entry rather than a null
     * one.
     */
    public static void putNullable(@NonNull JSONObject object, @NonNull String name, @Nullable Object value) throws JSONException {
        if (value == null) {
            return;
        }
        object.put(name, value);
    }

    /**
     * Logs the field name and throws IllegalArgumentException on null; only the log carries the
     * name, the exception message does not.
     */
    public static void putNonNull(@NonNull JSONObject object, @NonNull String name, @Nullable Object value) throws JSONException {
        if (value == null) {
            FileLog.e("NotifyApiRequestBase", String.format(Locale.US, "Argument %s can't be null", name));
            throw new IllegalArgumentException("Argument can't be null");
        }
        object.put(name, value);
    }

    // A value stored under the same name overrides the given default
    public static <T> void putDebugNullable(@NonNull JSONObject object, @NonNull String name, @Nullable Object defaultValue, @NonNull Class<T> valueType,
                                            @NonNull KeyValueStorage storage) throws JSONException {
        // Only String, Long and Integer are looked up; for any other valueType the stored value
        // stays null and the default is written. An empty string from storage also falls back: a
        // stored "" with default "x" writes "x", while a stored Long 0 prints as "0" and is used.
        Object value = null;
        if (valueType == String.class) {
            value = storage.getValue(name);
        } else if (valueType == Long.class) {
            value = storage.getLongValue(name, null);
        } else if (valueType == Integer.class) {
            value = storage.getIntegerValue(name, null);
        }
        // If the default is null as well, putNullable skips the key and nothing is written.
        if (value != null && !value.toString().isEmpty()) {
            putNullable(object, name, value);
        } else {
            putNullable(object, name, defaultValue);
        }
    }

    // A value stored under the same name overrides the given default
    public static <T> void putDebugNonNull(@NonNull JSONObject object, @NonNull String name, @Nullable Object defaultValue, @NonNull Class<T> valueType,
                                           @NonNull KeyValueStorage storage) throws JSONException {
        // A stored value, if present and not empty, replaces the default. If both are null, putNonNull throws.
        Object value = null;
        if (valueType == String.class) {
            value = storage.getValue(name);
        } else if (valueType == Long.class) {
            value = storage.getLongValue(name, null);
        } else if (valueType == Integer.class) {
            value = storage.getIntegerValue(name, null);
        }
        // The same emptiness check as in putDebugNullable picks between the stored and the default
        // value.
        if (value != null && !value.toString().isEmpty()) {
            putNonNull(object, name, value);
        } else {
            putNonNull(object, name, defaultValue);
        }
    }

    @NonNull
    @Override
    public String getApiHost() {
        // A debug parameter, when set, replaces the host; any non-null object is used through its
        // toString.
        Object host = NotificationFactory.getDebugParam(NotificationFactory.LANRABEX_API_HOST_DEBUG_PARAM);
        return host != null ? host.toString() : "https://api.notify.example/";
    }

    @NonNull
    @Override
    public String getApiPath() {
        // With getMethodName returning "instance/42/banner" this yields "api/instance/42/banner".
        return String.format(Locale.US, "%s/%s", "api", getMethodName());
    }

    /**
     * The JSON and gzip flags are fixed to true here, and no request in this package overrides
     * them.
     */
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
        // Constant data yields an empty JSON string instead of a serialized object; any other data
        // is serialized with JsonParser, and the subclasses' serialization constructors parse that
        // JSON back into their data class.
        if (data instanceof ConstantRequestData) {
            return new RequestSerializedData("");
        }
        return new RequestSerializedData(JsonParser.toJson(data));
    }
}
