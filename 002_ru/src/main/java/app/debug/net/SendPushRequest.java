package app.debug.net;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.debug.push.SendPushRequestData;
import ru.pelraro.lanrabex.debug.requests.response.NotifySendPushErrorResponse;
import ru.pelraro.lanrabex.debug.requests.response.NotifySendPushResponse;
import ru.pelraro.lanrabex.requests.NotifySignatureRequest;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ApiRequestParams;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Signed "send_push" request built from SendPushRequestData. The success response is tried first,
 * then the error response.
 */
public class SendPushRequest extends NotifySignatureRequest {

    public SendPushRequest(@NonNull
                           final InstanceData deviceInstance,
                           @NonNull
                           final NetworkManager networkManager,
                           @NonNull
                           final ApplicationModule.ApplicationStartConfig startConfig,
                           @NonNull
                           final SendPushRequestData requestData) {
        super(deviceInstance, networkManager, startConfig, requestData);
    }

    @Override
    public String getMethodName() {
        return "send_push";
    }

    @Override
    public boolean postJsonData() {
        return false;
    }

    @Override
    public boolean postGzipData() {
        return false;
    }

    /**
     * The signatureKey argument is not used here. The method name "send_push" is passed to the
     * parent as the key.
     */
    @Override
    @NonNull
    public String getSignature(@NonNull
                               final ApiRequestParams requestParams,
                               @NonNull
                               final String signatureKey) {
        return super.getSignature(requestParams, getMethodName());
    }

    @Override
    public ApiRequestParams getMethodParams() {
        final ApiRequestParams requestParams = super.getMethodParams();
        // The cast goes through Object, so the compiler accepts it whatever getRequestData
        // declares. A different runtime type throws ClassCastException.
        final SendPushRequestData requestData = (SendPushRequestData) (Object) getRequestData();
        requestParams.put("application", requestData.a());
        requestParams.put("instance_id", requestData.b());
        requestParams.put("message_id", requestData.c());

        // user_id is sent only when d() is non-null; the other three parameters are always put.
        if (requestData.d() != null) {
            requestParams.put("user_id", requestData.d());
        }
        return requestParams;
    }

    @Override
    public ResponseBase parseJsonAnswer(final String data) {
        // A JsonParseException on the success type falls through to the error type. If that parse
        // also fails, its exception propagates to the caller.
        try {
            return JsonParser.fromJson(data, NotifySendPushResponse.class);
        } catch(JsonParseException ignored) {
        }
        return JsonParser.fromJson(data, NotifySendPushErrorResponse.class);
    }
}
