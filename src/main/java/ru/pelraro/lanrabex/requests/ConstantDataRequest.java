/*
 * Wraps one ConstantRequestData so that a single stored object supplies the request's JSON body,
 * its URL, its method name and its persistent id. getRequestUrl and getMethodName both return
 * data.getData(), so the URL and the method name are always the same string. getApiHost returns
 * null. Subclasses only fix the response type T.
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
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public abstract class ConstantDataRequest<T extends ResponseBase>
        extends RequestBase<T> {

    /**
     * Shared by all four overrides below. It is final and set once in the constructor.
     */
    @NonNull
    public final ConstantRequestData data;

    public ConstantDataRequest(@NonNull final Context context,
                               @NonNull final NetworkManager network,
                               @NonNull final ApplicationModule.ApplicationStartConfig appStartConfig,
                               @NonNull final ConstantRequestData data) {
        super(context, network, appStartConfig);
        this.data = data;
    }

    @Override
    public RequestSerializedData getSerializedData() throws JsonParseException {
        // The whole data object is serialized, not only the string from getData(). A
        // JsonParseException from JsonParser reaches the caller unchanged.
        return new RequestSerializedData(JsonParser.toJson(this.data));
    }

    @Override
    public String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Same value as getMethodName. Neither declared exception is raised by this body itself.
        return this.data.getData();
    }

    @Override
    public String getMethodName() {
        return this.data.getData();
    }

    @Override
    public RequestPersistentId getRequestData() {
        return this.data;
    }

    @Nullable
    @Override
    public String getApiHost() {
        // No host is given by this class, so the string from getRequestUrl is the only address it
        // supplies.
        return null;
    }
}
