/*
 * Builds and sends a PUT to "instance/<config id>" whose JSON body describes this app install: the
 * last user, the app's name, id and secret, device and OS details, location, SIM data, granted
 * permission groups, and the push registration id. Request data (install params, last user pair,
 * registration id, optional instance secret) is fixed when the object is built, either freshly or
 * restored from serialized JSON. getPostData assembles the body once from that data plus live
 * values read through settings, config, the network, the lazy location provider and SIM reader,
 * and caches the bytes in postData. In debug mode, when debug storage exists, each section prefers
 * values kept in that storage and falls back to the live source. The answer is parsed as
 * InstanceApiResponse, and the getUploaded accessors expose what this request carried.
 */
package ru.pelraro.lanrabex.requests;

import android.Manifest;
import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.accounts.SimCardData;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceConfig.PropertyType;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.Utils;
import com.google.gson.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Each instance covers a single upload: request data and the cached body are never replaced, so
 * the same bytes are returned for every later send of this object.
 */
public class InstanceApiRequest extends NotifyApiRequestBase {

    /**
     * Supplies the application name, id and secret; which of them go through the non-null helper
     * depends on whether the name is empty.
     */
    @NonNull
    public final NotifyResourceParams params;
    /**
     * Wrapped in Lazy so the provider is only resolved when a location is actually read, in
     * addLastLocation.
     */
    @NonNull
    public final Lazy<LocationProvider> provider;
    /**
     * Resolved only inside addSimInfo, and only after the device id tracking feature check passes,
     * so with the feature off the reader is never created.
     */
    @NonNull
    public final Lazy<SimCardReader> simReader;
    @NonNull
    public final NotifyApiSettings settings;
    @NonNull
    public final BuildConfigProvider buildConfigProvider;

    /**
     * Null until the first getPostData call, then holds the UTF-8 body. Later changes to settings,
     * location or permissions do not reach a request that has already built its body.
     */
    @Nullable
    public byte[] postData;

    public InstanceApiRequest(@NonNull NetworkManager network,
                              @NonNull NotifyResourceParams params,
                              @NonNull InstanceData config,
                              @NonNull Lazy<LocationProvider> provider,
                              @NonNull Lazy<SimCardReader> simReader,
                              @NonNull GcmRegistrar gcmRegistrar,
                              @NonNull NotifyApiSettings settings,
                              @NonNull ApplicationModule.ApplicationStartConfig appConfig) {
        // Request data is captured once, here. The registration id is read now, and the instance
        // secret is included only when settings.needToSendInstanceSecret() is true, otherwise null. A token
        // that changes later is not seen by this instance.
        super(config, network, appConfig, new InstanceRequestData(settings.getInstallParams(), settings.getUserIdWithTime(),
            gcmRegistrar.getRegistrationId(), (settings.needToSendInstanceSecret() ? settings.getInstanceSecret() : null)));
        this.params = params;
        this.provider = provider;
        this.simReader = simReader;
        this.settings = settings;
        this.buildConfigProvider = new BuildConfigProvider();
    }

    /**
     * Restores a request from its serialized JSON. No registrar or settings values are read for
     * the request data, so the token, install params and secret are exactly those stored when it
     * was first built.
     */
    public InstanceApiRequest(@NonNull NetworkManager network,
                              @NonNull NotifyResourceParams params,
                              @NonNull InstanceData config,
                              @NonNull Lazy<LocationProvider> provider,
                              @NonNull Lazy<SimCardReader> simReader,
                              @NonNull NotifyApiSettings settings,
                              @NonNull ApplicationModule.ApplicationStartConfig appConfig,
                              @NonNull RequestSerializedData data) {
        super(config, network, appConfig, JsonParser.fromJson(data.json, InstanceRequestData.class));
        this.params = params;
        this.provider = provider;
        this.simReader = simReader;
        this.settings = settings;
        this.buildConfigProvider = new BuildConfigProvider();
    }

    /**
     * Writes the same keys in the same order as addRequestParams, but through the debug helpers,
     * which also receive the expected value type and the debug storage.
     */
    public static void addDebugRequestParams(@NonNull JSONObject jSONObject,
                                             @NonNull InstanceData config,
                                             @NonNull NotifyApiSettings settings,
                                             @NonNull NotifyResourceParams params,
                                             @NonNull KeyValueStorage debugSettings) throws JSONException {
        // With no pair from settings.getUserIdWithTime(), last_user_id is sent as an empty string and
        // last_user_login_time is left out.
        Pair<String, Long> lastUser = settings.getUserIdWithTime();
        if (lastUser != null) {
            putDebugNullable(jSONObject, "last_user_id", lastUser.first, String.class, debugSettings);
            putDebugNullable(jSONObject, "last_user_login_time", lastUser.second, Long.class, debugSettings);
        } else {
            putDebugNullable(jSONObject, "last_user_id", "", String.class, debugSettings);
        }
        // The same feature flag gates system_id here, wifi in the device info, and all SIM fields.
        boolean enableDeviceId = settings.isFeatureEnabled("notify_device_id_tracking");
        if (enableDeviceId) {
            putDebugNonNull(jSONObject, "system_id", config.getStringProperty(PropertyType.SYSTEM_ID), String.class, debugSettings);
        }
        // With an empty or null name, application goes through the nullable helper while
        // application_id and secret go through the non-null one; with a name such as "mail" the
        // roles swap, so the id and secret become the nullable pair.
        if (TextUtils.isEmpty(params.getName())) {
            putDebugNullable(jSONObject, "application", params.getName(), String.class, debugSettings);
            putDebugNonNull(jSONObject, "application_id", params.getApplicationId(), String.class, debugSettings);
            putDebugNonNull(jSONObject, "secret", params.getSecret(), String.class, debugSettings);
        } else {
            putDebugNonNull(jSONObject, "application", params.getName(), String.class, debugSettings);
            putDebugNullable(jSONObject, "application_id", params.getApplicationId(), String.class, debugSettings);
            putDebugNullable(jSONObject, "secret", params.getSecret(), String.class, debugSettings);
        }
        // These four keys are written on every call regardless of user, feature flag or name.
        putDebugNonNull(jSONObject, "os_version", config.getStringProperty(PropertyType.OS_VERSION), String.class, debugSettings);
        putDebugNonNull(jSONObject, "application_version", config.getStringProperty(PropertyType.APP_VERSION), String.class, debugSettings);
        putDebugNonNull(jSONObject, "language", config.getCurrentLocale().getLanguage(), String.class, debugSettings);
        putDebugNonNull(jSONObject, "platform", "android", String.class, debugSettings);
    }

    /**
     * Live-value counterpart of addDebugRequestParams; getPostData calls it when debug settings
     * are unavailable.
     */
    public static void addRequestParams(@NonNull JSONObject jSONObject,
                                        @NonNull InstanceData config,
                                        @NonNull NotifyApiSettings settings,
                                        @NonNull NotifyResourceParams params) throws JSONException {
        Pair<String, Long> lastUser = settings.getUserIdWithTime();
        if (lastUser != null) {
            putNullable(jSONObject, "last_user_id", lastUser.first);
            putNullable(jSONObject, "last_user_login_time", lastUser.second);
        } else {
            // No last user pair: last_user_id is sent as an empty string and last_user_login_time
            // is left out.
            putNullable(jSONObject, "last_user_id", "");
        }
        boolean enableDeviceId = settings.isFeatureEnabled("notify_device_id_tracking");
        if (enableDeviceId) {
            putNonNull(jSONObject, "system_id", config.getStringProperty(PropertyType.SYSTEM_ID));
        }
        if (TextUtils.isEmpty(params.getName())) {
            putNullable(jSONObject, "application", params.getName());
            putNonNull(jSONObject, "application_id", params.getApplicationId());
            putNonNull(jSONObject, "secret", params.getSecret());
        } else {
            putNonNull(jSONObject, "application", params.getName());
            putNullable(jSONObject, "application_id", params.getApplicationId());
            putNullable(jSONObject, "secret", params.getSecret());
        }
        putNonNull(jSONObject, "os_version", config.getStringProperty(PropertyType.OS_VERSION));
        putNonNull(jSONObject, "application_version", config.getStringProperty(PropertyType.APP_VERSION));
        putNonNull(jSONObject, "language", config.getCurrentLocale().getLanguage());
        putNonNull(jSONObject, "platform", "android");
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        return "instance";
    }

    /**
     * Builds the path from the instance id in config; Locale.US keeps the formatting independent
     * of the device locale.
     */
    @Override
    public String getMethodName() {
        return String.format(Locale.US, "%s/%s", "instance", config.getId());
    }

    @Override
    public HttpConnection.Method getHttpMethod() {
        return HttpConnection.Method.PUT;
    }

    @Override
    @Nullable
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public byte[] getPostData() throws ClientException {
        if (postData == null) {
            final InstanceRequestData requestData = (InstanceRequestData) this.data;
            final JSONObject json = new JSONObject();
            try {
                final KeyValueStorage debugSettings = appConfig.getDebugSettings();
                // The debug branch needs both debug mode and non-null storage. In debug mode with
                // no storage, debug_mode is still set to 1, but every value comes from the live
                // branch.
                final boolean hasDebugSettings = appConfig.isDebugMode() && (debugSettings != null);

                if (appConfig.isDebugMode()) {
                    json.put("debug_mode", 1);
                }

                // Both branches add sections in the same order: request params, device info,
                // capabilities, location, SIM info, permissions and env.
                if (hasDebugSettings) {
                    addDebugRequestParams(json, config, settings, params, debugSettings);
                    addDebugDeviceInfo(json, requestData, debugSettings);
                    // capabilities is a one-element array, ["signature"], in both branches.
                    putDebugNonNull(json, "capabilities", new JSONArray(Collections.singletonList("signature")), JSONArray.class, debugSettings);

                    addDebugLocation(json, debugSettings);

                    addCachedSimInfo(json, debugSettings, settings);
                    addCachedPermissions(json, debugSettings);
                    addEnv(json, debugSettings);
                } else {
                    addRequestParams(json, config, settings, params);
                    addDeviceInfo(json, requestData);
                    putNonNull(json, "capabilities", new JSONArray(Collections.singletonList("signature")));

                    addLastLocation(json);

                    addSimInfo(json, settings);
                    addPermissions(json);
                    // The live branch always sends this fixed env value, which addEnv also uses as
                    // its default when storage holds no env.
                    putNonNull(json, "env", "hms");

                }
                // Caching happens only after the whole object is serialized, so a failure part way
                // through leaves postData null and the next call starts over.
                postData = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public ResponseBase parseJsonAnswer(String answerBody) throws JsonParseException {
        // Any parse failure propagates as JsonParseException to the caller.
        return JsonParser.fromJson(answerBody, InstanceApiResponse.class);
    }

    /**
     * Mirrors addDeviceInfo key for key, but passes each value through the debug helpers with its
     * expected type.
     */
    public final void addDebugDeviceInfo(@NonNull JSONObject jSONObject,
                                         @NonNull InstanceRequestData requestData,
                                         @NonNull KeyValueStorage debugSettings) throws JSONException {
        // These four values come from the request data fixed at construction; everything after is
        // read live when the body is built.
        putDebugNullable(jSONObject, "install_referrer", requestData.referrer, String.class, debugSettings);
        putDebugNullable(jSONObject, "install_time", requestData.installTimestamp, Long.class, debugSettings);
        putDebugNullable(jSONObject, "instance_secret", requestData.instanceSecret, String.class, debugSettings);
        putDebugNullable(jSONObject, "push_token", requestData.pushToken, String.class, debugSettings);

        putDebugNullable(jSONObject, "last_user_active_time", settings.getLastUserActiveTime(), Long.class, debugSettings);
        putDebugNullable(jSONObject, "config_time", settings.getLastSettingsUpdateServerTime(), Long.class, debugSettings);

        putDebugNullable(jSONObject, "adv_id", config.getStringProperty(PropertyType.ADVERTISING_ID), String.class, debugSettings);

        putDebugNullable(jSONObject, "device_core_count", config.getIntProperty(PropertyType.CORE_COUNT), Integer.class, debugSettings);
        putDebugNullable(jSONObject, "device_ram_size", config.getIntProperty(PropertyType.RAM_SIZE), Integer.class, debugSettings);
        putDebugNullable(jSONObject, "device_screen_width", config.getIntProperty(PropertyType.SCREEN_WIDTH), Integer.class, debugSettings);
        putDebugNullable(jSONObject, "device_screen_height", config.getIntProperty(PropertyType.SCREEN_HEIGHT), Integer.class, debugSettings);

        boolean enableDeviceId = settings.isFeatureEnabled("notify_device_id_tracking");
        if (enableDeviceId) {
            // wifi is written only when device id tracking is enabled, matching the live version.
            putDebugNullable(jSONObject, "wifi", network.getNetworkName(), String.class, debugSettings);
        }

        putDebugNonNull(jSONObject, "device_type", config.getStringProperty(PropertyType.DEVICE_TYPE), String.class, debugSettings);
        putDebugNonNull(jSONObject, "notify_sdk_version", "0.2.6", String.class, debugSettings);

        putDebugNonNull(jSONObject, "device_model", config.getStringProperty(PropertyType.DEVICE_NAME), String.class, debugSettings);
        putDebugNonNull(jSONObject, "device_vendor", config.getStringProperty(PropertyType.DEVICE_VENDOR), String.class, debugSettings);
        putDebugNonNull(jSONObject, "timezone", config.getStringProperty(PropertyType.TIME_ZONE), String.class, debugSettings);

        // locale is the Unix-style id derived from the current locale, separate from the language
        // code written in the request params.
        String localeId = Utils.getLocaleUnixId(config.getCurrentLocale());
        putDebugNonNull(jSONObject, "locale", localeId, String.class, debugSettings);
    }

    /**
     * Device and install details from live sources. Install referrer, install time, instance
     * secret and push token all come from the captured request data.
     */
    public final void addDeviceInfo(@NonNull JSONObject jSONObject,
                                    @NonNull InstanceRequestData requestData) throws JSONException {
        putNullable(jSONObject, "install_referrer", requestData.referrer);
        putNullable(jSONObject, "install_time", requestData.installTimestamp);
        putNullable(jSONObject, "instance_secret", requestData.instanceSecret);
        putNullable(jSONObject, "push_token", requestData.pushToken);

        putNullable(jSONObject, "last_user_active_time", settings.getLastUserActiveTime());
        putNullable(jSONObject, "config_time", settings.getLastSettingsUpdateServerTime());

        putNullable(jSONObject, "adv_id", config.getStringProperty(PropertyType.ADVERTISING_ID));

        putNullable(jSONObject, "device_core_count", config.getIntProperty(PropertyType.CORE_COUNT));
        putNullable(jSONObject, "device_ram_size", config.getIntProperty(PropertyType.RAM_SIZE));
        putNullable(jSONObject, "device_screen_width", config.getIntProperty(PropertyType.SCREEN_WIDTH));
        putNullable(jSONObject, "device_screen_height", config.getIntProperty(PropertyType.SCREEN_HEIGHT));

        boolean enableDeviceId = settings.isFeatureEnabled("notify_device_id_tracking");
        if (enableDeviceId) {
            putNullable(jSONObject, "wifi", network.getNetworkName());
        }

        putNonNull(jSONObject, "device_type", config.getStringProperty(PropertyType.DEVICE_TYPE));
        putNonNull(jSONObject, "notify_sdk_version", "0.2.6");

        putNonNull(jSONObject, "device_model", config.getStringProperty(PropertyType.DEVICE_NAME));
        putNonNull(jSONObject, "device_vendor", config.getStringProperty(PropertyType.DEVICE_VENDOR));
        putNonNull(jSONObject, "timezone", config.getStringProperty(PropertyType.TIME_ZONE));

        String localeId = Utils.getLocaleUnixId(config.getCurrentLocale());
        putNonNull(jSONObject, "locale", localeId);
    }

    /**
     * Each group is added when either of its paired permissions is granted. For example, if only
     * ACCESS_FINE_LOCATION and CAMERA are granted, the array is ["camera","location"], since
     * groups follow the fixed order below, not the order of granting.
     */
    public final void addPermissions(@NonNull JSONObject jSONObject) throws JSONException {
        JSONArray permissions = new JSONArray();
        if (Utils.hasSelfPermission(context, Manifest.permission.READ_CALENDAR)
                || Utils.hasSelfPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            permissions.put("calendar");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.CAMERA)) {
            permissions.put("camera");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.READ_CONTACTS)
                || Utils.hasSelfPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            permissions.put("contacts");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || Utils.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.put("location");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.RECORD_AUDIO)) {
            permissions.put("microphone");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.CALL_PHONE)
                || Utils.hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            permissions.put("phone");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.READ_SMS)
                || Utils.hasSelfPermission(context, Manifest.permission.RECEIVE_SMS)) {
            permissions.put("sms");
        }
        if (Utils.hasSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || Utils.hasSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.put("storage");
        }
        // With no granted group, has_permissions is left out, not sent as an empty array.
        if (permissions.length() != 0) {
            putNonNull(jSONObject, "has_permissions", permissions);
        }
    }

    public final void addEnv(@NonNull JSONObject jSONObject,
                             @NonNull KeyValueStorage debugSettings) throws JSONException {
        // A missing or empty stored env falls back to the same default the live branch uses.
        final String env = debugSettings.getValue("env");
        if (TextUtils.isEmpty(env)) {
            putNonNull(jSONObject, "env", "hms");
        } else {
            putNonNull(jSONObject, "env", env);
        }
    }

    /**
     * A stored comma-separated list replaces the live permission check. Pieces are sent as is,
     * with no trimming, so "camera, sms" yields "camera" and " sms".
     */
    public final void addCachedPermissions(@NonNull JSONObject jSONObject,
                                           @NonNull KeyValueStorage debugSettings) throws JSONException {
        String permissionsRaw = debugSettings.getValue("has_permissions");
        if (TextUtils.isEmpty(permissionsRaw)) {
            addPermissions(jSONObject);
        } else {
            if (permissionsRaw == null) {
                throw new IllegalArgumentException();
            }
            String[] split = permissionsRaw.split(",");
            // String.split drops trailing empty strings, so a stored value made only of commas,
            // such as ",,", gives zero pieces and throws IllegalArgumentException, not a JSON
            // error.
            if (split.length == 0) {
                throw new IllegalArgumentException();
            }

            JSONArray jSONArray = new JSONArray();
            for (String permission : split) {
                jSONArray.put(permission);
            }

            putNonNull(jSONObject, "has_permissions", jSONArray);
        }
    }

    /**
     * Stored coordinates are used only when all three are present. If latitude "55.7" and
     * longitude "37.6" are set but accuracy is empty, the live location is used instead.
     */
    public final void addDebugLocation(@NonNull JSONObject jSONObject,
                                       @NonNull KeyValueStorage debugSettings) throws JSONException {
        String lat = debugSettings.getValue("latitude");
        String lon = debugSettings.getValue("longitude");
        String acc = debugSettings.getValue("accuracy");
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon) || TextUtils.isEmpty(acc)) {
            addLastLocation(jSONObject);
        } else {
            // Stored values are sent as strings, while addLastLocation sends numbers, so the JSON
            // types differ between the two sources.
            putNullable(jSONObject, "latitude", lat);
            putNullable(jSONObject, "longitude", lon);
            putNullable(jSONObject, "accuracy", acc);
        }
    }

    public final void addLastLocation(@NonNull JSONObject jSONObject) throws JSONException {
        // Resolving the Lazy here creates the provider on first use. When no last location is
        // known, all three keys are omitted.
        Location loc = provider.get().getLastLocation();
        if (loc != null) {
            putNullable(jSONObject, "latitude", loc.getLatitude());
            putNullable(jSONObject, "longitude", loc.getLongitude());
            putNullable(jSONObject, "accuracy", loc.getAccuracy());
        }
    }

    /**
     * Takes settings as a parameter even though the field holds the same kind of object;
     * getPostData passes the field.
     */
    public final void addSimInfo(@NonNull JSONObject jSONObject,
                                 @NonNull NotifyApiSettings settings) throws JSONException {
        boolean enableDeviceId = settings.isFeatureEnabled("notify_device_id_tracking");
        if (enableDeviceId) {
            SimCardReader simReader = this.simReader.get();
            SimCardData simCardData = simReader.getSimCardData();
            // Null or empty SIM data adds nothing, so none of the three SIM keys appear.
            if (simCardData != null && !simCardData.isEmpty()) {
                putNullable(jSONObject, "sim_operator_name", simCardData.getData(SimCardData.SimDataType.SIM_OPERATOR_NAMES));
                putNullable(jSONObject, "sim_country_code", simCardData.getData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES));
                putNullable(jSONObject, "cellular_network_operator", simCardData.getData(SimCardData.SimDataType.NETWORK_OPERATOR_NAMES));
            }
        }
    }

    /**
     * Stored SIM values are used only when all three are non-empty. Otherwise the code falls back
     * to addSimInfo, which still checks the feature flag; the stored path does not check it.
     */
    public final void addCachedSimInfo(@NonNull JSONObject jSONObject,
                                       @NonNull KeyValueStorage debugSettings,
                                       @NonNull NotifyApiSettings settings) throws JSONException {
        String simName = debugSettings.getValue("sim_operator_name");
        String netName = debugSettings.getValue("cellular_network_operator");
        String isoCode = debugSettings.getValue("sim_country_code");
        if (TextUtils.isEmpty(simName) || TextUtils.isEmpty(isoCode) || TextUtils.isEmpty(netName)) {
            addSimInfo(jSONObject, settings);
        } else {
            putNullable(jSONObject, "cellular_network_operator", netName);
            putNullable(jSONObject, "sim_operator_name", simName);
            putNullable(jSONObject, "sim_country_code", isoCode);
        }
    }

    /**
     * Returns the registration id captured at construction, or restored from serialized data,
     * which may differ from the registrar's current one.
     */
    public String getUploadedPushToken() {
        return ((InstanceRequestData) data).pushToken;
    }

    /**
     * Returns null only when both referrer and install time are null. If only one is set, the pair
     * holds a null on the other side, for example referrer null with time 1000 gives (null, 1000).
     */
    @Nullable
    public Pair<String, Long> getUploadedInstallParams() {
        InstanceRequestData data = (InstanceRequestData) this.data;
        if (data.installTimestamp == null && data.referrer == null) {
            return null;
        }
        return new Pair<>(data.referrer, data.installTimestamp);
    }

    /**
     * Null when settings did not ask for the secret at construction, or when the restored data
     * held none.
     */
    @Nullable
    public String getUploadedInstanceSecret() {
        return ((InstanceRequestData) data).instanceSecret;
    }

    public static class BuildConfigProvider {
    }
}
