/*
 * Reports a push notification's status to the notify API for one instance. The request holds a
 * NotifyPushStatusData, either built from an id, a status and a timestamp or parsed back from its
 * serialized JSON. getPostData turns that data into a JSON body with metadata, ts and status
 * fields, and caches the bytes after building them once.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.requests.response.NotifyPushStatusApiResponse;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyPushStatusApiRequest extends NotifyApiRequestBase<NotifyPushStatusApiResponse> {
    /**
     * Null until getPostData first succeeds; later calls return these same bytes.
     */
    private byte[] postData;

    NotifyPushStatusApiRequest(@NonNull InstanceData config,
                               @NonNull NetworkManager networkManager,
                               @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                               @NonNull RequestSerializedData serializedData) {
        super(config, networkManager, appStartConfig,
                JsonParser.fromJson(serializedData.json, NotifyPushStatusData.class));
    }

    NotifyPushStatusApiRequest(@NonNull InstanceData config,
                               @NonNull NetworkManager networkManager,
                               @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                               @NonNull String id,
                               @NonNull String status,
                               long timestamp) {
        super(config, networkManager, appStartConfig, new NotifyPushStatusData(id, status, timestamp));
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "pushstatus";
    }

    @Override
    public String getMethodName() {
        // For instance id abc this yields instance/abc/pushstatus, sent under the api path.
        return String.format("%s/%s/%s", INSTANCE_ENTITY, config.getId(), "pushstatus");
    }

    @Nullable
    @Override
    public byte[] getPostData() throws ClientException {
        if (postData == null) {
            final JSONObject pushStatusJson = new JSONObject();
            try {
                final NotifyPushStatusData notifyPushStatus = (NotifyPushStatusData) data;
                // Checked before any JSON is built. An empty or null id throws
                // IllegalArgumentException, which the catch blocks below don't convert to
                // ClientException.
                if (TextUtils.isEmpty(notifyPushStatus.id)) {
                    FileLog.e("PushStatusApiRequest",
                            String.format(Locale.US, "Argument %s can't be null or empty", "metadata"));
                    throw new IllegalArgumentException("Argument can't be null or empty");
                }
                try {
                    // The id is sent as a nested object when it parses as one: {"k":1} becomes an
                    // object, while plain text such as abc fails to parse, is logged and is then
                    // sent as a string.
                    pushStatusJson.put("metadata", new JSONObject(notifyPushStatus.id));
                } catch (JSONException jsonError) {
                    FileLog.e("PushStatusApiRequest", jsonError, "failed to put meta param %s as json", notifyPushStatus.id);
                    pushStatusJson.put("metadata", notifyPushStatus.id);
                }
                // ts is the raw long from the data, and status is sent as its string.
                pushStatusJson.put("ts", notifyPushStatus.timestamp);
                pushStatusJson.put("status", notifyPushStatus.status);
                postData = pushStatusJson.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // A JSONException from these puts is wrapped as ClientException; postData stays
                // null, so a later call rebuilds the body.
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public NotifyPushStatusApiResponse parseJsonAnswer(final String answer) throws JsonParseException {
        return JsonParser.fromJson(answer, NotifyPushStatusApiResponse.class);
    }
}
