/*
 * Reports a push status for one instance by posting to "api/instance/<id>/pushstatus". The payload
 * comes either from explicit arguments or from stored JSON. The body is built once from the
 * payload as {"metadata", "ts", "status"}, then cached. The empty answer is parsed into
 * EmptyResponse.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.response.EmptyResponse;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class PushStatusRequest extends ApiRequestBase<EmptyResponse> {
    private static final String LOG_TAG = "PushStatusApiRequest";

    private byte[] postData;

    PushStatusRequest(@NonNull InstanceData config, @NonNull NetworkManager networkManager,
            @NonNull ApplicationStartConfig startConfig, @NonNull RequestSerializedData data) {
        // Rebuilds the payload from stored JSON, which must describe a PushStatusData.
        super(config, networkManager, startConfig, JsonParser.fromJson(data.json,
                PushStatusData.class));
    }

    PushStatusRequest(@NonNull InstanceData config, @NonNull NetworkManager networkManager,
            @NonNull ApplicationStartConfig startConfig, @NonNull String pushMeta,
            @NonNull String status, long timestamp) {
        super(config, networkManager, startConfig, new PushStatusData(pushMeta, status, timestamp));
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        return "pushstatus";
    }

    @Override
    protected String getMethodName() {
        // For example, an instance id of "42" gives "instance/42/pushstatus".
        return String.format("%s/%s/%s", INSTANCE_ENTITY, config.getId(), "pushstatus");
    }

    @Nullable
    protected byte[] getPostData() {
        if (postData == null) {
            final JSONObject inputJson = new JSONObject();

            try {
                final PushStatusData data = (PushStatusData) this.data;

                // Null or empty metadata is rejected before any field is written. This
                // IllegalArgumentException is not caught by the handlers below, so it reaches the
                // caller.
                if (TextUtils.isEmpty(data.metadata)) {
                    FileLog.e(LOG_TAG, String.format(Locale.US,
                            "Argument %s can't be null or empty", "metadata"));
                    throw new IllegalArgumentException("Argument can't be null or empty");
                }

                try {
                    // Metadata that parses as a JSON object is sent as a nested object. Otherwise
                    // it is logged and sent as the raw string, so "{\"a\":1}" nests while "abc"
                    // stays a string.
                    final JSONObject meta = new JSONObject(data.metadata);
                    inputJson.put("metadata", meta);
                } catch (JSONException e) {
                    FileLog.e(LOG_TAG, e, "failed to put meta param %s as json",
                            data.metadata);
                    inputJson.put("metadata", data.metadata);
                }

                inputJson.put("ts", data.timestamp);
                inputJson.put("status", data.status);

                // The cached bytes are returned on every later call.
                postData = inputJson.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }

        return postData;
    }

    @Override
    protected ResponseBase parseJsonAnswer(String answer) {
        // The server answer is read as an EmptyResponse.
        return JsonParser.fromJson(answer, EmptyResponse.class);
    }
}
