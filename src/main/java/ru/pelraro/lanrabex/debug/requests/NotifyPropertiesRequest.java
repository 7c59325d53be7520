/*
 * Builds a gzipped JSON POST to the "properties" API method that sets named properties for one
 * instance and user. The constructor fixes the target environment from the API host. getPostData
 * later uses it to pick the application id and secret from string resources, then writes one
 * property object per map entry. The answer is parsed into NotifyPropertiesResponse, and
 * getSerializedData and getRequestData return null, so the request has no serialized or persistent
 * form.
 */
package ru.pelraro.lanrabex.debug.requests;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppInstanceData;
import com.google.gson.JsonParseException;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.lanrabex.requests.NotifyApiRequestBase;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyPropertiesRequest extends NotifyApiRequestBase<NotifyPropertiesResponse> {

    private static final String PROPERTIES_METHOD_NAME = "properties";

    private static final String INSTANCE_ID_PARAM = "instance_id";
    private static final String USER_ID_PARAM = "user_id";
    private static final String PROPERTIES_PARAM = "properties";
    private static final String NAME_PARAM = "name";
    private static final String VALUE_PARAM = "value";
    private static final String APPLICATION_ID_PARAM = "application_id";
    private static final String SECRET_PARAM = "secret";

    private static final String API_DEV_HOST_PART = "dev";

    /**
     * True when the base class's API host contains "dev" anywhere in it; computed once in the
     * constructor after super() has run, and never updated afterwards.
     */
    private final boolean DEV_ENVIRONMENT;

    private final String instanceId;
    private final String userId;
    private final Map<String, String> properties;

    public NotifyPropertiesRequest(@NonNull final Context context,
                                   @NonNull final NetworkManager networkManager,
                                   @NonNull final ApplicationModule.ApplicationStartConfig config,
                                   @NonNull final String instanceId,
                                   @NonNull final String userId,
                                   @NonNull final Map<String, String> properties) {
        // The base request gets a ConstantRequestData made of two fixed "test" strings, so it does
        // not depend on the caller's arguments.
        super(new AppInstanceData(context), networkManager, config, new ConstantRequestData("test", "test"));
        this.DEV_ENVIRONMENT = getApiHost().contains(API_DEV_HOST_PART);
        this.instanceId = instanceId;
        this.userId = userId;
        this.properties = properties;
    }

    @Override
    public boolean postJsonData() {
        return true;
    }

    @Override
    public boolean postGzipData() {
        return true;
    }

    @Override
    public RequestSerializedData getSerializedData() throws JsonParseException {
        return null;
    }

    @Override
    public String getMethodName() {
        return PROPERTIES_METHOD_NAME;
    }

    @Nullable
    @Override
    public byte[] getPostData() throws ClientException {
        // Checked when the body is built, not in the constructor: a null or empty map fails with
        // ClientException before any resource lookup.
        if (properties == null || properties.isEmpty()) {
            throw new ClientException("no properties provided", ClientException.ClientReason.DEFAULT);
        }

        final String appId, appSecret;

        if (DEV_ENVIRONMENT) {
            appId = context.getString(R.string.lanrabex_debug_dev_application_id);
            appSecret = context.getString(R.string.lanrabex_debug_dev_application_secret);
        } else {
            appId = context.getString(R.string.lanrabex_debug_prod_application_id);
            appSecret = context.getString(R.string.lanrabex_debug_prod_application_secret);
        }

        // An empty id or secret resource for the chosen environment stops the request here.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            throw new ClientException("application id and secret must be set to use properties api", ClientException.ClientReason.DEFAULT);
        }

        final JSONObject json = new JSONObject();

        try {
            json.put(APPLICATION_ID_PARAM, appId);
            json.put(SECRET_PARAM, appSecret);

            final JSONArray propertiesArray = new JSONArray();
            // The array is attached before it is filled; the JSONObject keeps that same JSONArray
            // instance, so entries added later still appear in the output.
            json.put(PROPERTIES_PARAM, propertiesArray);

            // Each entry repeats the same instance_id and user_id: a map {a=1, b=2} yields two
            // objects, one with name a and value 1, one with name b and value 2. A null map value
            // makes JSONObject.put leave the value key out of that object.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                final JSONObject property = new JSONObject();
                property.put(INSTANCE_ID_PARAM, this.instanceId);
                property.put(USER_ID_PARAM, this.userId);
                property.put(NAME_PARAM, entry.getKey());
                property.put(VALUE_PARAM, entry.getValue());
                propertiesArray.put(property);
            }

            return json.toString().getBytes("UTF-8");

        } catch (JSONException | UnsupportedEncodingException err) {
            // JSON and encoding failures are both wrapped in an IOException and then in a
            // ClientException, the only checked exception this method declares.
            throw new ClientException(new IOException(err));
        }
    }

    @Override
    protected NotifyPropertiesResponse parseJsonAnswer(final String answer) throws JsonParseException {
        return JsonParser.fromJson(answer, NotifyPropertiesResponse.class);
    }

    @Override
    public RequestPersistentId getRequestData() {
        return null;
    }
}
