/*
 * Reports a push notification's status for one instance. The data holds the metadata string, the
 * status and a timestamp; getPostData turns them into a JSON body once and caches it, and a
 * request can be rebuilt from serialized JSON. It extends NotifyApiRequestBase directly and
 * defines no getSecret or method params of its own.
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
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.FileLog;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyPushStatusApiRequest extends NotifyApiRequestBase {

    /**
     * Cached body; null until getPostData first builds it.
     */
    @Nullable
    public byte[] postData;

    public NotifyPushStatusApiRequest(@NonNull InstanceData config,
                                      @NonNull NetworkManager networkManager,
                                      @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                                      @NonNull final RequestSerializedData data) {
        // Rebuilds from stored JSON, which must hold NotifyPushStatusData since getPostData casts
        // to it.
        super(config, networkManager, startConfig, JsonParser.fromJson(data.json, NotifyPushStatusData.class));
    }

    public NotifyPushStatusApiRequest(@NonNull final InstanceData config,
                                      @NonNull final NetworkManager networkManager,
                                      @NonNull final ApplicationModule.ApplicationStartConfig startConfig,
                                      @NonNull final String metaId,
                                      @NonNull final String status,
                                      final long timestamp) {
        super(config, networkManager, startConfig, new NotifyPushStatusData(metaId, status, timestamp));
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "pushstatus";
    }

    @Override
    public String getMethodName() {
        // This format call uses the default locale; for instance id "42" the result is
        // "instance/42/pushstatus".
        return String.format("%s/%s/%s", "instance", config.getId(), "pushstatus");
    }

    @Nullable
    @Override
    public byte[] getPostData() throws ClientException {
        if (postData == null) {
            final JSONObject json = new JSONObject();
            final NotifyPushStatusData data = (NotifyPushStatusData) this.data;
            try {
                // A null or empty metadata id throws IllegalArgumentException, which the catches
                // below do not handle, so it leaves this method as is rather than as
                // ClientException.
                if (TextUtils.isEmpty(data.id)) {
                    FileLog.e("PushStatusApiRequest", String.format(Locale.US, "Argument %s can't be null or empty", "metadata"));
                    throw new IllegalArgumentException("Argument can't be null or empty");
                }
                try {
                    // Metadata that parses as a JSON object is nested as an object; anything else
                    // is logged and sent as a plain string, so {"a":1} becomes an object and abc
                    // stays a string.
                    json.put("metadata", new JSONObject(data.id));
                } catch (JSONException e) {
                    FileLog.e("PushStatusApiRequest", e, "failed to put meta param %s as json", data.id);
                    json.put("metadata", data.id);
                }
                json.put("ts", data.timestamp);
                json.put("status", data.status);

                // Errors from the puts are rethrown as ClientException; an encoding error is
                // rethrown with its text and the DEFAULT reason.
                postData = json.toString().getBytes("UTF-8");
            } catch (final JSONException e) {
                throw new ClientException(e);
            } catch (final UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public ResponseBase parseJsonAnswer(String answer) throws JsonParseException {
        // Answers are parsed into NotifyPushStatusApiResponse.
        return JsonParser.fromJson(answer, NotifyPushStatusApiResponse.class);
    }
}
