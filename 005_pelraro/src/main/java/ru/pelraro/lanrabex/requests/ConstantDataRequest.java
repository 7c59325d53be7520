/*
 * Builds a request entirely from one ConstantRequestData object. That object's getData() string
 * serves as both the request URL and the method name. Its JSON is the serialized form, and the
 * object itself is returned as the persistent request id. Subclasses supply the response type and
 * whatever else RequestBase still needs.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

abstract class ConstantDataRequest<T extends ResponseBase> extends RequestBase<T> {
    /**
     * Read by every accessor below; set once in the constructor and never replaced.
     */
    protected final ConstantRequestData data;

    ConstantDataRequest(@NonNull Context context,
                        @NonNull NetworkManager networkManager,
                        @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                        @NonNull ConstantRequestData data) {
        super(context, networkManager, appStartConfig);
        this.data = data;
    }

    @Override
    public RequestSerializedData getSerializedData() throws JsonParseException {
        return new RequestSerializedData(JsonParser.toJson(data));
    }

    @Override
    public String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Same string that getMethodName returns, so the URL and the method name can't differ.
        return data.getData();
    }

    @Override
    public String getMethodName() {
        return data.getData();
    }

    @Override
    public RequestPersistentId getRequestData() {
        return data;
    }

    @Nullable
    @Override
    public String getApiHost() {
        // Returns null where NotifyApiRequestBase returns a fixed host string; the address here is
        // whatever getRequestUrl takes from data.
        return null;
    }
}
