/*
 * Builds the signed request that fetches in-app messages for one instance. The data object carries
 * the instance secret, the last user id and the in-apps already held; getSecret and
 * getMethodParams read it, and getPostData sends the in-app list as a JSON body that is built once
 * and cached. A request is created either from the API settings or rebuilt from the JSON that
 * getSerializedData produced.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ApiRequestParams;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyInAppRequest extends NotifySignatureRequest {

    /**
     * Cached body; null until getPostData first builds it.
     */
    public byte[] postData;

    public NotifyInAppRequest(@NonNull final InstanceData config,
                              @NonNull final NetworkManager networkManager,
                              @NonNull final ApplicationModule.ApplicationStartConfig startConfig,
                              @NonNull final NotifyApiSettings settings,
                              @Nullable final List<RequestTimestamp> currentInApps) {
        // With no user id pair in the settings the id becomes "", which getMethodParams then
        // leaves out of the params.
        super(config, networkManager, startConfig, new NotifyInAppRequestData(settings.getInstanceSecret(), settings.getUserIdWithTime() == null ? "" :
                (String) settings.getUserIdWithTime().first, currentInApps));
    }

    public NotifyInAppRequest(@NonNull InstanceData config,
                              @NonNull NetworkManager networkManager,
                              @NonNull ApplicationModule.ApplicationStartConfig startConfig,
                              @NonNull final RequestSerializedData serialization) {
        // Restores the data from stored JSON; it must be in-app data, since the getters cast data
        // to NotifyInAppRequestData.
        super(config, networkManager, startConfig, JsonParser.fromJson(serialization.json, NotifyInAppRequestData.class));
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "inapp";
    }

    @Override
    public String getMethodName() {
        // For instance id "42" the method name is "instance/42/inapp".
        return String.format(Locale.US, "%s/%s/%s", "instance", config.getId(), "inapp");
    }

    @Override
    public ApiRequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        ApiRequestParams params = super.getMethodParams();

        final NotifyInAppRequestData requestData = (NotifyInAppRequestData) this.data;

        // user_id is added to the params from super only when the last user id is neither null nor
        // empty.
        if (!TextUtils.isEmpty(requestData.lastUserId)) {
            params.put("user_id", requestData.lastUserId);
        }
        return params;
    }

    @NonNull
    @Override
    public String getSecret() {
        return ((NotifyInAppRequestData) data).instanceSecret;
    }

    @Override
    @Nullable
    public byte[] getPostData() throws ClientException {
        // The body is built on the first call only; later calls return the cached array.
        if (postData == null) {
            final NotifyInAppRequestData requestData = (NotifyInAppRequestData) this.data;

            // The map holds just the current_inapps key; a serialization failure is rethrown as
            // ClientException.
            Map<String, Object> map = new TreeMap<>();
            try {
                map.put("current_inapps", requestData.currentInApps);
                postData = JsonParser.toJson(map).getBytes(StandardCharsets.UTF_8);
            } catch (final JsonParseException exception) {
                throw new ClientException(exception);
            }
        }
        return postData;
    }

    @Override
    public ResponseBase parseJsonAnswer(String answer) throws JsonParseException {
        // Answers are parsed into NotifyInAppResponse.
        return JsonParser.fromJson(answer, NotifyInAppResponse.class);
    }
}
