/*
 * Base for requests whose target is fixed by one ConstantRequestData object. Its data string
 * serves as both the request URL and the method name, and the same object is serialized to JSON
 * and returned as the request's persistent id.
 */
package ru.pelraro.lanrabex.instance;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParser;

abstract class ConstantDataRequest<T extends ResponseBase> extends RequestBase<T> {

    protected final ConstantRequestData requestData;

    ConstantDataRequest(@NonNull Context context,
                               @NonNull NetworkManager networkManager,
                               @NonNull ApplicationModule.ApplicationStartConfig appConfig,
                               @NonNull ConstantRequestData requestData)
    {
        super(context, networkManager, appConfig);
        this.requestData = requestData;
    }

    @Override
    public RequestSerializedData getSerializedData() {
        // Serializes the same data object that CallbackApiRequest's second constructor parses back
        // from RequestSerializedData.
        return new RequestSerializedData(JsonParser.toJson(this.requestData));
    }

    /**
     * Returns no API host, so the location comes only from the data string; CallbackApiRequest
     * passes a whole URL there.
     */
    @Override @Nullable
    protected String getApiHost() {
        return null;
    }

    protected String getRequestUrl() {
        return this.requestData.getData();
    }

    @Override
    protected String getMethodName() {
        return this.requestData.getData();
    }

    @Override
    protected RequestPersistentId getRequestData() {
        return this.requestData;
    }
}
