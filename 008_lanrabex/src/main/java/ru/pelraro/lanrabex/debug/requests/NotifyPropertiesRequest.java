/*
 * Builds a POST to the "properties" API method that assigns named values to one instance and user.
 * getPostData picks dev or prod application credentials from string resources, depending on
 * whether the API host contains "dev", and writes one JSON entry per map entry. The flags ask for
 * a JSON, gzip-compressed body, and the answer is parsed into NotifyPropertiesResponse. The
 * request is built on a fresh NotifyDebugInstanceDataImpl and reports null for both request data
 * and serialized data.
 */
package ru.pelraro.lanrabex.debug.requests;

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

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.debug.NotifyDebugInstanceDataImpl;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.lanrabex.instance.ApiRequestBase;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyPropertiesRequest extends ApiRequestBase<NotifyPropertiesResponse> {
    private static final String PROPERTIES_METHOD_NAME = "properties";

    private static final String API_DEV_HOST_PART = "dev";
    /**
     * Field initializers run after the superclass constructor returns, so getApiHost() is
     * evaluated once per instance with the base class already set up; any host containing "dev"
     * counts as the dev environment.
     */
    private final boolean DEV_ENVIRONMENT = getApiHost().contains(API_DEV_HOST_PART);

    private static final String APPLICATION_ID_PARAM = "application_id";
    private static final String SECRET_PARAM = "secret";
    private static final String PROPERTIES_PARAM = "properties";
    private static final String INSTANCE_ID_PARAM = "instance_id";
    private static final String USER_ID_PARAM = "user_id";
    private static final String NAME_PARAM = "name";
    private static final String VALUE_PARAM = "value";

    private final String instanceId;
    private final String userId;
    private final Map<String, String> properties;

    public NotifyPropertiesRequest(@NonNull Context context,
                                   @NonNull NetworkManager networkManager,
                                   @NonNull ApplicationModule.ApplicationStartConfig applicationStartConfig,
                                   @NonNull String instanceId,
                                   @NonNull String userId,
                                   @NonNull Map<String, String> properties) {
        super(new NotifyDebugInstanceDataImpl(context), networkManager, applicationStartConfig,
                new ConstantRequestData("test", "test"));
        this.instanceId = instanceId;
        this.userId = userId;
        // The map is stored by reference, so changes the caller makes before the body is built
        // appear in it.
        this.properties = properties;
    }

    @Override
    protected String getMethodName() {
        return PROPERTIES_METHOD_NAME;
    }

    @Override
    public boolean postJsonData() {
        return true;
    }

    @Override
    public boolean postGzipData() {
        return true;
    }

    @Nullable
    protected byte[] getPostData() {
        // Checked before any credentials are read, so a null or empty map fails with
        // ClientException and no body is built.
        if (properties == null || properties.isEmpty())
            throw new ClientException("no properties provided", ClientException.ClientReason.DEFAULT);

        final String applicationId;
        final String applicationSecret;
        if (DEV_ENVIRONMENT) {
            applicationId = context.getString(R.string.lanrabex_debug_dev_application_id);
            applicationSecret = context.getString(R.string.lanrabex_debug_dev_application_secret);
        } else {
            applicationId = context.getString(R.string.lanrabex_debug_prod_application_id);
            applicationSecret = context.getString(R.string.lanrabex_debug_prod_application_secret);
        }

        // An empty id or secret resource also fails early with ClientException instead of building
        // a body without credentials.
        if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(applicationSecret))
            throw new ClientException("application id and secret must be set to use properties api", ClientException.ClientReason.DEFAULT);

        try {
            final JSONObject postData = new JSONObject();
            postData.put(APPLICATION_ID_PARAM, applicationId);
            postData.put(SECRET_PARAM, applicationSecret);

            final JSONArray propertiesArray = new JSONArray();
            postData.put(PROPERTIES_PARAM, propertiesArray);

            // Instance and user ids repeat in every entry, in the map's iteration order. For
            // {"plan":"gold","lang":"ru"} the body holds application_id, secret and a two-item
            // properties array, each item with instance_id, user_id, name and value.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                JSONObject property = new JSONObject();
                property.put(INSTANCE_ID_PARAM, instanceId);
                property.put(USER_ID_PARAM, userId);
                property.put(NAME_PARAM, entry.getKey());
                property.put(VALUE_PARAM, entry.getValue());
                propertiesArray.put(property);
            }

            return postData.toString().getBytes("UTF-8");

        } catch (JSONException | UnsupportedEncodingException ex) {
            // JSON and encoding errors are wrapped in IOException and rethrown as ClientException,
            // so every failure of this method surfaces as ClientException.
            throw new ClientException(new IOException(ex));
        }
    }

    @Override
    protected NotifyPropertiesResponse parseJsonAnswer(String json) {
        return JsonParser.fromJson(json, NotifyPropertiesResponse.class);
    }

    @Override
    public RequestPersistentId getRequestData() {
        return null;
    }

    @Override
    public RequestSerializedData getSerializedData() {
        return null;
    }
}
