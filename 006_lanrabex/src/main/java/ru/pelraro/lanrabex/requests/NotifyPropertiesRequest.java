/*
 * Builds a properties request that posts a batch of name/value properties for one instance and
 * user. The application id and secret come from string resources, and the dev or prod pair is
 * chosen by whether the API host contains "dev". getPostData checks the input, picks the
 * credentials, builds the JSON body and encodes it as UTF-8 bytes. The reply is parsed into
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

import ru.pelraro.lanrabex.debug.NotifyDebugInstanceDataImpl;
import ru.pelraro.lanrabex.debug.R;
import ru.pelraro.lanrabex.debug.requests.response.NotifyPropertiesResponse;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyPropertiesRequest extends NotifyApiRequestBase<NotifyPropertiesResponse> {
    private static final String PROPERTIES_METHOD_NAME = "properties";

    private static final String API_DEV_HOST_PART = "dev";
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
    /**
     * Field initializers run after the super constructor returns, so getApiHost() is called on an
     * initialized base. A host containing "dev" anywhere selects the dev resources, and any other
     * host selects prod.
     */
    private final boolean DEV_ENVIRONMENT = getApiHost().contains(API_DEV_HOST_PART);

    /**
     * This override and postGzipData both return true for this request.
     */
    @Override
    protected boolean postJsonData() {
        return true;
    }

    @Override
    protected boolean postGzipData() {
        return true;
    }

    public NotifyPropertiesRequest(@NonNull final Context context, @NonNull final NetworkManager networkManager,
                                   @NonNull final ApplicationModule.ApplicationStartConfig appConfig,
                                   @NonNull final String instanceId, @NonNull final String userId,
                                   @NonNull Map<String, String> properties) {
        // The request uses its own NotifyDebugInstanceDataImpl built from the context, not
        // instance data supplied by the caller.
        super(new NotifyDebugInstanceDataImpl(context), networkManager, appConfig, new ConstantRequestData("test", "test"));
        this.instanceId = instanceId;
        this.userId = userId;
        this.properties = properties;
    }

    /**
     * Returns null; no serialized data is offered for this request.
     */
    @Override
    public RequestSerializedData getSerializedData() throws JsonParseException {
        return null;
    }

    @Override
    protected String getMethodName() {
        return PROPERTIES_METHOD_NAME;
    }

    @Nullable
    @Override
    protected byte[] getPostData() throws ClientException {
        // A null or empty map fails before any resource is read, so nothing is built for an empty
        // batch.
        if (properties == null || properties.isEmpty()) {
            throw new ClientException("no properties provided", ClientException.ClientReason.DEFAULT);
        }

        String applicationId, applicationSecret;
        if (DEV_ENVIRONMENT) {
            applicationId = context.getString(R.string.lanrabex_debug_dev_application_id);
            applicationSecret = context.getString(R.string.lanrabex_debug_dev_application_secret);
        } else {
            applicationId = context.getString(R.string.lanrabex_debug_prod_application_id);
            applicationSecret = context.getString(R.string.lanrabex_debug_prod_application_secret);
        }

        // A missing or empty id or secret in the chosen environment stops the request with a
        // ClientException instead of sending blank credentials.
        if (TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(applicationSecret)) {
            throw new ClientException("application id and secret must be set to use properties api",
                    ClientException.ClientReason.DEFAULT);
        }

        final JSONObject object = new JSONObject();
        try {
            object.put(APPLICATION_ID_PARAM, applicationId);
            object.put(SECRET_PARAM, applicationSecret);

            final JSONArray propertiesArray = new JSONArray();
            object.put(PROPERTIES_PARAM, propertiesArray);

            // instance_id and user_id are repeated in every element. For example, {"plan":"pro"}
            // gives properties:[{instance_id, user_id, name:"plan", value:"pro"}]. Element order
            // follows the map's iteration order.
            for (final Map.Entry<String, String> property : properties.entrySet()) {
                final JSONObject propertyObject = new JSONObject();
                propertyObject.put(INSTANCE_ID_PARAM, instanceId);
                propertyObject.put(USER_ID_PARAM, userId);
                propertyObject.put(NAME_PARAM, property.getKey());
                propertyObject.put(VALUE_PARAM, property.getValue());
                propertiesArray.put(propertyObject);
            }

            final byte[] data = object.toString().getBytes("UTF-8");
            return data;
        } catch (JSONException | UnsupportedEncodingException e) {
            // JSON and encoding failures are both wrapped in an IOException inside a
            // ClientException, so callers handle a single exception type.
            throw new ClientException(new IOException(e));
        }
    }

    @Override
    protected NotifyPropertiesResponse parseJsonAnswer(final String jsonAnswer) throws JsonParseException {
        return JsonParser.fromJson(jsonAnswer, NotifyPropertiesResponse.class);
    }

    /**
     * Returns null; no RequestPersistentId is supplied.
     */
    @Override
    protected RequestPersistentId getRequestData() {
        return null;
    }
}
