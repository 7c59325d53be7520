/*
 * Sends a request to the callback API as a ConstantDataRequest whose body is fixed request data.
 * That data is either wrapped from a JSON string or restored from previously serialized request
 * data. Any reply received is treated as success.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class CallbackRequest extends ConstantDataRequest<ResponseBase<CallbackRequest>> {
    CallbackRequest(@NonNull Context context,
                    @NonNull NetworkManager networkManager,
                    @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                    @NonNull String json) {
        // Wraps the caller's JSON directly as the constant request body, with null as the second
        // ConstantRequestData argument.
        super(context, networkManager, startConfig, new ConstantRequestData(json, null));
    }

    CallbackRequest(@NonNull Context context,
                    @NonNull NetworkManager networkManager,
                    @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                    @NonNull RequestSerializedData requestSerializedData) {
        // Rebuilds the constant body by parsing the saved JSON back into a ConstantRequestData
        // instance.
        super(context, networkManager, startConfig, JsonParser.fromJson(
                requestSerializedData.json,
                ConstantRequestData.class));
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        // This is the name under which the request is reported in statistics.
        return "callback";
    }

    /**
     * The answer text is never read: an anonymous response whose isOk always returns true is
     * returned, so this method never actually raises JsonParseException.
     */
    @Override
    public ResponseBase<CallbackRequest> parseJsonAnswer(String answer) throws JsonParseException {
        return new ResponseBase<CallbackRequest>() {

            @Override
            public boolean isOk() {
                return true;
            }
        };
    }
}
