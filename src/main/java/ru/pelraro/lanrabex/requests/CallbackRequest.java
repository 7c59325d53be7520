/*
 * Sends a callback request whose payload is fixed when the request is built. The payload comes
 * either from a raw string or from previously serialized request data. Whatever the server sends
 * back, the response always reports success, and statistics record the request as "callback".
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class CallbackRequest extends ConstantDataRequest<ResponseBase<CallbackRequest>> {

    public CallbackRequest(@NonNull Context context,
                           @NonNull NetworkManager networkManager,
                           @NonNull ApplicationModule.ApplicationStartConfig config,
                           @NonNull String Data) {
        // Wraps the raw string as constant request data, passing null as the second argument.
        super(context, networkManager, config, new ConstantRequestData(Data, null));
    }

    public CallbackRequest(@NonNull Context context,
                           @NonNull NetworkManager networkManager,
                           @NonNull ApplicationModule.ApplicationStartConfig config,
                           @NonNull RequestSerializedData requestSerializedData) {
        // Rebuilds the constant request data by parsing the stored JSON back into a
        // ConstantRequestData.
        super(context, networkManager, config, JsonParser.fromJson(requestSerializedData.json, ConstantRequestData.class));
    }

    @Override
    public ResponseBase<CallbackRequest> parseJsonAnswer(final String json) throws JsonParseException {
        // The body is ignored and isOk always returns true, so any answer that reaches parsing
        // counts as success.
        return new ResponseBase<CallbackRequest>() {

            @Override
            public boolean isOk() {
                return true;
            }
        };
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "callback";
    }
}
