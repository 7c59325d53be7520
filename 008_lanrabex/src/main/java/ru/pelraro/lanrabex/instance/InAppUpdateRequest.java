/*
 * Fetches in-app items for one instance by posting to "api/instance/<id>/inapp". When a user id is
 * known, it is added as the "user_id" parameter. The parameters are signed, and the body is
 * {"current_inapps": [...]}, taken from the timestamps the client already holds. One constructor
 * takes live credentials and the other rebuilds the payload from stored JSON. Both produce an
 * InAppFetchData, which the other methods cast back to. The answer is parsed into ItemsResponse.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.response.ItemsResponse;
import ru.pelraro.notify.core.api.ApplicationModule.ApplicationStartConfig;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ApiRequestParams;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public final class InAppUpdateRequest extends ApiRequestBase<ItemsResponse> {
    /**
     * This caches the encoded body once getPostData() has built it. Later calls return the same
     * array.
     */
    private byte[] postData;

    /**
     * Pairs an in-app name with its timestamp; a list of these is sent as "current_inapps".
     */
    public static final class InAppTimestamp implements Gsonable {
        private String name;
        private Long timestamp;

        public InAppTimestamp(String name, Long timestamp) {
            this.name = name;
            this.timestamp = timestamp;
        }

        private InAppTimestamp() {
            name = null;
            timestamp = null;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.US, "InAppTimestamp(%s,%s)", name, timestamp);
        }
    }

    InAppUpdateRequest(@NonNull InstanceData config, @NonNull NetworkManager networkManager,
                              @NonNull ApplicationStartConfig startConfig,
                              @NonNull SettingsPlugin apiCredentials,
                              @Nullable List<InAppTimestamp> lastTimestamps) {
        // A missing user id becomes "" rather than null; otherwise the first element of the pair
        // is used. getMethodParams() skips both the empty and the null case.
        super(config, networkManager, startConfig, new InAppFetchData(
                apiCredentials.getInstanceSecret(),
                apiCredentials.getUserId() == null ? "" : apiCredentials.getUserId().first,
                lastTimestamps));
    }

    InAppUpdateRequest(@NonNull InstanceData config, @NonNull NetworkManager networkManager,
                              @NonNull ApplicationStartConfig startConfig,
                              @NonNull RequestSerializedData requestSerializedData) {
        // Rebuilds the payload from JSON written by getSerializedData(), so the stored JSON must
        // describe an InAppFetchData.
        super(config, networkManager, startConfig,
                JsonParser.fromJson(requestSerializedData.json, InAppFetchData.class));
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        return "inapp";
    }

    @Override
    protected String getMethodName() {
        // For example, an instance id of "42" gives "instance/42/inapp", and the full path becomes
        // "api/instance/42/inapp".
        return String.format(Locale.US, "%s/%s/%s", INSTANCE_ENTITY, config.getId(), "inapp");
    }

    @Override
    protected ApiRequestParams getMethodParams() {
        final ApiRequestParams params = super.getMethodParams();

        final InAppFetchData data = (InAppFetchData) this.data;

        // TextUtils.isEmpty is true for both null and "", so neither adds a user_id parameter.
        if (!TextUtils.isEmpty(data.userId)) {
            params.put("user_id", data.userId);
        }

        return params;
    }

    protected boolean isSignatureRequired() {
        return true;
    }

    // MD5 over the request path, the encoded params and the hex-encoded instance secret
    @NonNull
    protected String getSignature(@NonNull ApiRequestParams params) {
        final InAppFetchData data = (InAppFetchData) this.data;

        try {
            // The signed path starts with a slash, for example "/api/instance/42/inapp".
            final String url = String.format("/%s", getApiPath());
            final StringBuilder keys = new StringBuilder(params.getCharLength());

            // Each key is joined to its URL-encoded value with no separator, in the params'
            // iteration order. For example, user_id "a b" becomes "user_ida+b". Changing that
            // order changes the signature.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                keys.append(entry.getKey()).append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            final String secretHexed = Utils.getHexString(data.instanceSecret);
            return Utils.stringToMD5(String.format("%s%s%s", url, keys.toString(), secretHexed));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Nullable
    protected byte[] getPostData() {
        if (postData == null) {
            InAppFetchData data = (InAppFetchData) this.data;
            // TreeMap keeps the keys in sorted order when the map is turned into JSON.
            Map<String, Object> inputMap = new TreeMap<>();

            try {
                inputMap.put("current_inapps", data.currentInApps);
                final String json = JsonParser.toJson(inputMap);
                postData = json.getBytes("UTF-8");
            } catch (JsonParseException e) {
                // Parse and encoding failures are wrapped in ClientException, so callers see a
                // single exception type.
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }

        return postData;
    }

    @Override
    protected ResponseBase parseJsonAnswer(String answer) {
        // The server answer is read as an ItemsResponse.
        return JsonParser.fromJson(answer, ItemsResponse.class);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
