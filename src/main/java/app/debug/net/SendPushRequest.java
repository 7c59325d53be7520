/*
 * Builds a signed "send_push" API call that asks the server to deliver a message to a given
 * application instance. Its parameters are the superclass's own plus the application, instance id,
 * message id and optional user id from SendPushRequestData, and the signature uses the instance
 * secret carried in that same data object. postJsonData and postGzipData both return false. The
 * reply is read first as a success response and, if that JSON parse fails, as an error response.
 */
package app.debug.net;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.lanrabex.debug.push.SendPushRequestData;
import ru.pelraro.lanrabex.debug.requests.response.NotifySendPushErrorResponse;
import ru.pelraro.lanrabex.debug.requests.response.NotifySendPushResponse;
import ru.pelraro.lanrabex.requests.NotifySignatureRequest;
import ru.pelraro.lanrabex.requests.NotifySignatureRequestData;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ApiRequestParams;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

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
     * The request is signed with the instance secret carried by its request data.
     */
    @Override
    @NonNull
    public String getSecret() {
        // Throws ClassCastException if the stored data is not a NotifySignatureRequestData.
        return ((NotifySignatureRequestData) data).instanceSecret;
    }

    @Override
    public ApiRequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Starts from the parent's parameters so whatever it adds stays in the request, and puts
        // the push-specific keys on top.
        final ApiRequestParams requestParams = super.getMethodParams();
        // The cast through Object lets the compiler accept the conversion from getRequestData's
        // declared type; it still fails at run time if the data is not a SendPushRequestData.
        final SendPushRequestData requestData = (SendPushRequestData) (Object) getRequestData();
        requestParams.put("application", requestData.getApplicationName());
        requestParams.put("instance_id", requestData.getInstanceId());
        requestParams.put("message_id", requestData.getMessageId());

        // user_id is sent only when getUserId() is non-null; the other three parameters are always put.
        if (requestData.getUserId() != null) {
            requestParams.put("user_id", requestData.getUserId());
        }
        return requestParams;
    }

    @Override
    public ResponseBase parseJsonAnswer(final String data) {
        // A JsonParseException from the success parse is swallowed so the same text is retried as
        // an error body; an exception from the second parse reaches the caller.
        try {
            return JsonParser.fromJson(data, NotifySendPushResponse.class);
        } catch(JsonParseException ignored) {
        }
        return JsonParser.fromJson(data, NotifySendPushErrorResponse.class);
    }
}
