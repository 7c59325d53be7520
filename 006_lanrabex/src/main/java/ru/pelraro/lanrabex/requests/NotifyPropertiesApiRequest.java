/*
 * Builds a one-off request that posts named property values for a given instance and user to the
 * "properties" method. The base class is handed a StubInstanceData and constant request data, and
 * getPostData produces the body as gzipped JSON. The application id and secret come from debug
 * string resources, and the dev or prod pair is chosen by whether the API host contains "dev". The
 * request supplies no serialized data and no persistent id, and answers are parsed into
 * NotifyPropertiesResponse.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.debug.R;
import ru.pelraro.lanrabex.debug.StubInstanceData;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class NotifyPropertiesApiRequest extends NotifyApiRequestBase<NotifyPropertiesResponse> {

    private final Map<String, String> properties;
    private final String instanceId;
    private final String userId;
    /**
     * A field initializer runs after the superclass constructor returns, so getApiHost already
     * sees the base state.
     */
    private final boolean isDev = getApiHost().contains("dev");

    /**
     * Конструктор класса запроса
     *
     * @param context                {@link Context} текущего приложения
     * @param networkManager         {@link NetworkManager} для выполнения запросов
     * @param applicationStartConfig {@link ApplicationModule.ApplicationStartConfig} с информацией о конфиге приложения
     */
    public NotifyPropertiesApiRequest(@NonNull final Context context, @NonNull final NetworkManager networkManager,
                                      @NonNull final ApplicationModule.ApplicationStartConfig applicationStartConfig,
                                      @NonNull final String instanceId, @NonNull final String userId,
                                      @NonNull final Map<String, String> properties) {
        // The base class gets stub instance data and fixed "test" request data instead of real
        // stored data.
        super(new StubInstanceData(context), networkManager, applicationStartConfig,
                new ConstantRequestData("test", "test"));
        this.instanceId = instanceId;
        this.userId = userId;
        this.properties = properties;
    }

    /**
     * This and the gzip flag below mark the body returned by getPostData as gzipped JSON.
     */
    @Override
    protected boolean postJsonData() {
        return true;
    }

    @Override
    protected boolean postGzipData() {
        return true;
    }

    @Override
    public RequestSerializedData getSerializedData() {
        return null;
    }

    @Override
    protected String getMethodName() {
        return "properties";
    }

    @Nullable
    @Override
    protected byte[] getPostData() {
        // A null or empty map is rejected before any resources are read.
        if (properties == null || properties.isEmpty()) {
            throw new ClientException("no properties provided", ClientException.ClientReason.DEFAULT);
        }

        final String applicationId;
        final String secret;
        if (isDev) {
            applicationId = context.getString(R.string.lanrabex_debug_dev_application_id);
            secret = context.getString(R.string.lanrabex_debug_dev_application_secret);
        } else {
            applicationId = context.getString(R.string.lanrabex_debug_prod_application_id);
            secret = context.getString(R.string.lanrabex_debug_prod_application_secret);
        }

        // If either string resource is empty, the request fails instead of posting without
        // credentials.
        if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(secret)) {
            throw new ClientException("application id and secret must be set to use properties api", ClientException.ClientReason.DEFAULT);
        }

        // The body has the shape {"application_id", "secret", "properties": [{"instance_id",
        // "user_id", "name", "value"}, ...]}, with one array element per map entry, each repeating
        // the same instance and user ids.
        final JSONObject postData = new JSONObject();
        try {
            postData.put("application_id", applicationId);
            postData.put("secret", secret);
            JSONArray propsJson = new JSONArray();
            // The array is attached before it is filled; the object holds a reference to it, so
            // the entries added later still appear in the output.
            postData.put("properties", propsJson);
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                final JSONObject object = new JSONObject();
                object.put("instance_id", instanceId);
                object.put("user_id", userId);
                object.put("name", entry.getKey());
                // With org.json, a null value removes the key, so an entry mapped to null is sent
                // without "value".
                object.put("value", entry.getValue());
                propsJson.put(object);
            }

            return postData.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // Serialization failures are wrapped as an IOException inside a ClientException.
            throw new ClientException(new IOException(e));
        }
    }

    @Override
    protected RequestPersistentId getRequestData() {
        return null;
    }

    @Override
    protected ResponseBase parseJsonAnswer(String result) {
        // The answer is deserialized into NotifyPropertiesResponse, whose isOk is always true.
        return JsonParser.fromJson(result, NotifyPropertiesResponse.class);
    }
}
