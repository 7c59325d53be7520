/*
 * Fetches in-app content for one instance, carrying the instance secret, the user id and the list
 * of in-app ids with timestamps the client holds. It posts that list as a JSON body and adds the
 * user id as a query parameter when one is present. It signs the parameters with an MD5 digest
 * that includes the instance secret. The request is either created fresh from NotifyApiSettings or
 * rebuilt from serialized NotifyInAppRequestData JSON, and the rest of the class reads that data
 * object in both cases.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ApiRequestParams;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class NotifyInAppRequest extends NotifyApiRequestBase<NotifyInAppResponse> {
    /**
     * Body bytes built on the first successful getPostData call and reused afterwards.
     */
    private byte[] postData;

    NotifyInAppRequest(@NonNull InstanceData config,
                       @NonNull NetworkManager networkManager,
                       @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                       @NonNull NotifyApiSettings settings,
                       @Nullable List<InAppTimestamp> currentInApps) {
        // With no user id in settings an empty string is stored, which getMethodParams then treats
        // as absent; otherwise the first element of the pair is taken.
        super(config, networkManager, appStartConfig, new NotifyInAppRequestData(settings.getInstanceSecret(),
                settings.getUserId() == null ? "" : settings.getUserId().first, currentInApps));
    }

    NotifyInAppRequest(@NonNull InstanceData config,
                       @NonNull NetworkManager networkManager,
                       @NonNull ApplicationModule.ApplicationStartConfig appStartConfig,
                       @NonNull RequestSerializedData serializedData) {
        // Rebuilds the data from the JSON that getSerializedData wrote.
        super(config, networkManager, appStartConfig, JsonParser.fromJson(serializedData.json, NotifyInAppRequestData.class));
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "inapp";
    }

    @Override
    public String getMethodName() {
        // For an instance id of abc this gives instance/abc/inapp, which getApiPath turns into
        // api/instance/abc/inapp.
        return String.format(Locale.US, "%s/%s/%s", INSTANCE_ENTITY, config.getId(), "inapp");
    }

    @Override
    public ApiRequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        ApiRequestParams params = super.getMethodParams();

        NotifyInAppRequestData requestData = (NotifyInAppRequestData) data;
        // A null or empty user id adds no user_id parameter.
        if (!TextUtils.isEmpty(requestData.lastUserId)) {
            params.put("user_id", requestData.lastUserId);
        }
        return params;
    }

    @Override
    public boolean isSignatureRequired() {
        return true;
    }

    // MD5 of the method path, the sorted url-encoded params and the hex instance secret
    @NonNull
    @Override
    public String getSignature(@NonNull final ApiRequestParams params) throws UnsupportedEncodingException {
        final NotifyInAppRequestData notifyData = (NotifyInAppRequestData) data;
        final String methodPath = String.format("/%s", getApiPath());
        // The sorted set orders the key-plus-value strings, and an exact duplicate string would
        // appear only once.
        final TreeSet<String> urlEncodedParams = new TreeSet<>();
        final StringBuilder paramsString = new StringBuilder(params.getCharLength());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only values are URL-encoded. For params a=1 and b=x y the entries are a1 and bx+y,
            // joined in order as a1bx+y.
            urlEncodedParams.add(entry.getKey() + URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        for (String param : urlEncodedParams) {
            paramsString.append(param);
        }

        final String keyString = Utils.getHexString(notifyData.instanceSecret);
        // With the path and params above, the digest input is /api/instance/abc/inapp, then
        // a1bx+y, then the hex form of the secret.
        return Utils.stringToMD5(String.format("%s%s%s", methodPath, paramsString.toString(), keyString));
    }

    @Nullable
    @Override
    public byte[] getPostData() throws ClientException {
        // The body is a JSON object with the single key current_inapps, holding the list from the
        // data.
        if (postData == null) {
            final NotifyInAppRequestData data = (NotifyInAppRequestData) this.data;
            final Map<String, Object> json = new TreeMap<>();
            try {
                json.put("current_inapps", data.currentInApps);
                postData = JsonParser.toJson(json).getBytes("UTF-8");
            } catch (JsonParseException e) {
                // Serialization and encoding failures are both rethrown as ClientException, and
                // postData stays null so a later call tries again.
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public NotifyInAppResponse parseJsonAnswer(String answer) throws JsonParseException {
        return JsonParser.fromJson(answer, NotifyInAppResponse.class);
    }

    /**
     * One element of the current_inapps list sent in the body, pairing an in-app id with its
     * timestamp.
     */
    public static class InAppTimestamp implements Gsonable {
        private final String id;
        private final Long ts;

        public InAppTimestamp(final String id, final Long ts) {
            this.id = id;
            this.ts = ts;
        }

        private InAppTimestamp() {
            this.id = null;
            this.ts = null;
        }

        @NonNull
        @Override
        public String toString() {
            // For example, id a1 and ts 1000 print as InAppTimestamp(a1,1000).
            return String.format(Locale.US, "InAppTimestamp(%s,%s)", id, ts);
        }
    }
}
