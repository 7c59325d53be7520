/*
 * Sends a request whose full URL is held in constant request data, built either from a URL string
 * or from its serialized JSON form, and treats any answer as success. Both constructors end with
 * the same kind of data object, so a request serialized through getSerializedData can later be
 * rebuilt by the second constructor.
 */
package ru.pelraro.lanrabex.instance;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class CallbackApiRequest extends ConstantDataRequest<ResponseBase<CallbackApiRequest>> {

    CallbackApiRequest(@NonNull Context context,
                                  @NonNull NetworkManager networkManager,
                                  @NonNull ApplicationModule.ApplicationStartConfig appConfig,
                                  @NonNull String url)
    {
        super(context, networkManager, appConfig, new ConstantRequestData(url, null));
    }

    CallbackApiRequest(@NonNull Context context,
                                  @NonNull NetworkManager networkManager,
                                  @NonNull ApplicationModule.ApplicationStartConfig appConfig,
                                  @NonNull RequestSerializedData data)
    {
        super(context, networkManager, appConfig, JsonParser.<ConstantRequestData>fromJson(data.json, ConstantRequestData.class));
    }

    @Override
    @NonNull
    public final String getApiNameForStatistics() {
        return "callback";
    }

    @Override
    protected final ResponseBase<CallbackApiRequest> parseJsonAnswer(String answer) {
        // The answer body is not parsed at all; isOk always returns true, so any answer passed to
        // parseJsonAnswer counts as success.
        return new ResponseBase<CallbackApiRequest>() {
            @Override
            public final boolean isOk() {
                return true;
            }
        };
    }
}
