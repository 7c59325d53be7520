/*
 * Builds and sends the PUT request that registers or updates this app instance on the server, and
 * parses the reply as a ConfigResponse. The request carries an InstanceRequestId, which is either
 * built from live plugin and GCM values or restored from serialized JSON. getPostData assembles
 * one JSON body from user, application, device, capability, location, SIM and permission data. It
 * caches the encoded bytes so that later calls reuse them. In debug mode with debug settings
 * present, each group goes through a debug variant that may take values from those settings
 * instead of the live sources.
 */
package ru.pelraro.lanrabex.instance;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.ResourceParams;
import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.response.ConfigResponse;
import ru.pelraro.notify.core.accounts.SimCardData;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.json.JsonParser;

public class InstanceRequest extends ApiRequestBase<ConfigResponse> {
    /**
     * Serves both as the statistics name and as the path prefix built in getMethodName.
     */
    private static final String INSTANCE_METHOD_NAME = "instance";   // имя метода
    private static final String INSTANCE_SECRET = "instance_secret";

    private static final String CAPABILITIES = "capabilities";
    /**
     * The only capability placed in the capabilities array, so the server always gets
     * ["signature"].
     */
    private static final String CAPABILITY_SIGNATURE = "signature";

    // app info
    private static final String INSTANCE_APPLICATION = "application";
    private static final String INSTANCE_APPLICATION_ID = "application_id";
    private static final String INSTANCE_APPLICATION_SECRET = "secret";
    private static final String INSTANCE_LANGUAGE = "language";
    private static final String INSTANCE_OS_VERSION = "os_version";
    private static final String INSTANCE_PLATFORM = "platform";
    private static final String INSTANCE_APP_VERSION = "application_version";
    // user data
    private static final String INSTANCE_SYSTEM_ID = "system_id";
    private static final String INSTANCE_LAST_USER_LOGIN_TIME = "last_user_login_time";
    private static final String INSTANCE_USER_ID = "last_user_id";
    // instance data
    private static final String INSTANCE_PUSH_TOKEN = "push_token";
    private static final String INSTANCE_REFERRER = "install_referrer";
    private static final String INSTANCE_INSTALL_TIME = "install_time";
    private static final String INSTANCE_DEBUG_MODE = "debug_mode";
    private static final String INSTANCE_LOCALE = "locale";
    private static final String INSTANCE_LAST_USER_ACTIVE_TIME = "last_user_active_time";
    private static final String INSTANCE_PLATFORM_ANDROID = "android";
    private static final String INSTANCE_SDK_VERSION = "notify_sdk_version";
    private static final String INSTANCE_TIMEZONE = "timezone";
    private static final String INSTANCE_ADV_ID = "adv_id";
    private static final String INSTANCE_DEVICE_MODEL = "device_model";
    private static final String INSTANCE_DEVICE_VENDOR = "device_vendor";
    private static final String INSTANCE_DEVICE_CORE_COUNT = "device_core_count";
    private static final String INSTANCE_DEVICE_RAM_SIZE = "device_ram_size";
    private static final String INSTANCE_DEVICE_NETWORK_OPERATORS = "cellular_network_operator";
    private static final String INSTANCE_DEVICE_SIM_OPERATORS = "sim_operator_name";
    private static final String INSTANCE_DEVICE_SIM_ISO_CODES = "sim_country_code";
    private static final String INSTANCE_DEVICE_WIFI = "wifi";
    private static final String INSTANCE_SCREEN_HEIGHT = "device_screen_height";
    private static final String INSTANCE_SCREEN_WIDTH = "device_screen_width";
    private static final String INSTANCE_DEVICE_TYPE = "device_type";
    // location
    private static final String INSTANCE_LATITUDE = "latitude";
    private static final String INSTANCE_LONGITUDE = "longitude";
    private static final String INSTANCE_ACCURACY = "accuracy";
    // permissions
    private static final String INSTANCE_PERMISSIONS = "has_permissions";
    private static final String INSTANCE_CONFIG_TIME = "config_time";
    private static final String INSTANCE_PERMISSION_CALENDAR = "calendar";
    private static final String INSTANCE_PERMISSION_CAMERA = "camera";
    private static final String INSTANCE_PERMISSION_CONTACTS = "contacts";
    private static final String INSTANCE_PERMISSION_LOCATION = "location";
    private static final String INSTANCE_PERMISSION_MICROPHONE = "microphone";
    private static final String INSTANCE_PERMISSION_PHONE = "phone";
    private static final String INSTANCE_PERMISSION_SMS = "sms";
    private static final String INSTANCE_PERMISSION_STORAGE = "storage";

    /**
     * Sent as last_user_id when the plugin reports no user, so the field is present even for
     * anonymous instances.
     */
    private static final String EMPTY_USER_ID = "";
    // Данные для отправки в теле запроса
    private byte[] postData;
    // Конфиг приложения
    private final ResourceParams params;
    /**
     * Lazy wrappers: the location provider and SIM reader are resolved only when putLocation or
     * putSimData first calls get(), not when the request is constructed.
     */
    private final Lazy<LocationProvider> provider;
    private final Lazy<SimCardReader> simReader;
    private final SettingsPlugin settings;

    /**
     * Constructor for a new request. The persistent id snapshots install params, user id and the
     * GCM registration id at this moment, and the body is later built from that snapshot.
     */
    protected InstanceRequest(@NonNull NetworkManager networkManager, @NonNull ResourceParams params, @NonNull InstanceData instance,
                              @NonNull Lazy<LocationProvider> provider, @NonNull Lazy<SimCardReader> simReader,
                              @NonNull GcmRegistrar gcmRegistrar, @NonNull SettingsPlugin plugin,
                              @NonNull ApplicationModule.ApplicationStartConfig config) {
        // The instance secret enters the id only when the plugin says it must be sent; otherwise
        // it is null and the upload getter reports null.
        super(instance, networkManager, config, new InstanceRequestId(plugin.getInstallParams(), plugin.getUserId(), gcmRegistrar.getRegistrationId(),
                plugin.needToSendInstanceSecret() ? plugin.getInstanceSecret() : null));
        this.params = params;
        this.provider = provider;
        this.simReader = simReader;
        this.settings = plugin;
    }

    /**
     * Constructor for a request restored from storage: the id comes from the saved JSON rather
     * than from the plugin, so the restored values are resent even if the live ones have changed
     * since.
     */
    protected InstanceRequest(@NonNull NetworkManager networkManager, @NonNull ResourceParams params, @NonNull InstanceData data,
                              @NonNull Lazy<LocationProvider> provider, @NonNull Lazy<SimCardReader> simReader,
                              @NonNull SettingsPlugin plugin, @NonNull ApplicationModule.ApplicationStartConfig config, @NonNull RequestSerializedData serializedData) {
        // The cast is needed because JsonParser.fromJson returns InstanceRequestId and the base
        // constructor takes the RequestPersistentId interface.
        super(data, networkManager, config, (RequestPersistentId) JsonParser.fromJson(serializedData.json, InstanceRequestId.class));
        this.params = params;
        this.provider = provider;
        this.simReader = simReader;
        this.settings = plugin;
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        return INSTANCE_METHOD_NAME;
    }

    @Override
    protected String getMethodName() {
        // Locale.US keeps the format independent of device locale. For example, an id of "abc"
        // gives the path "instance/abc".
        return String.format(Locale.US, "%s/%s", INSTANCE_METHOD_NAME, config.getId());
    }

    @Override
    protected ConfigResponse parseJsonAnswer(String json) {
        return JsonParser.fromJson(json, ConfigResponse.class);
    }

    protected HttpConnection.Method getHttpMethod() {
        // The instance call replaces server-side state with PUT, which is why the body is
        // required.
        return HttpConnection.Method.PUT;
    }

    /**
     * Returns the UTF-8 JSON body, building it on the first call and returning the same array
     * afterwards.
     */
    protected @Nullable
    byte[] getPostData() {
        // Caching means debug settings, permissions, location and feature flags are read once.
        // Changes after the first call do not reach this request's body.
        if (postData == null) {
            // The local name shadows the inherited field with a typed view, so the helpers can
            // read its fields without casting.
            final InstanceRequestId data = (InstanceRequestId) this.data;
            final JSONObject json = new JSONObject();
            try {
                final KeyValueStorage debugSettings = appConfig.getDebugSettings();
                // Debug overrides need both debug mode and a non-null settings store. Debug mode
                // alone still sets debug_mode=1 but sends live values.
                final boolean hasDebugSettings = appConfig.isDebugMode() && debugSettings != null;
                if (appConfig.isDebugMode()) {
                    json.put(INSTANCE_DEBUG_MODE, 1);
                }
                if (hasDebugSettings) {
                    // в режиме отладки значения могут быть заменены значениями из отладочных настроек
                    putDebugCommonInstanceParams(json, config, settings, params, debugSettings);
                    putDebugInstanceParams(json, data, debugSettings);
                    putDebugCapabilities(json, debugSettings);
                    putDebugLocation(json, debugSettings);
                    putDebugSimData(json, debugSettings, settings);
                    putDebugPermissions(json, debugSettings);
                } else {
                    putCommonInstanceParams(json, config, settings, params);
                    putInstanceParams(json, data);
                    putCapabilities(json);
                    putLocation(json);
                    putSimData(json, settings);
                    putPermissions(json);
                }
                // UTF-8 is a charset Java always supports, so the encoding catch below is not
                // expected to fire.
                postData = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // JSON build errors surface as ClientException so the request layer handles them
                // like other client-side failures.
                throw new ClientException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ClientException(e.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return postData;
    }

    /**
     * Debug twin of putInstanceParams with the same keys and sources. Each call hands the live
     * value, its key, its expected type and the debug store to putDebugNullable or
     * putDebugNonNull, which decide the final value.
     */
    private void putDebugInstanceParams(@NonNull JSONObject json, @NonNull InstanceRequestId data, @NonNull KeyValueStorage debugSettings) {
        // put instance data
        putDebugNullable(json, INSTANCE_REFERRER, data.installReferrer, String.class, debugSettings);
        putDebugNullable(json, INSTANCE_INSTALL_TIME, data.installTime, Long.class, debugSettings);
        putDebugNullable(json, INSTANCE_SECRET, data.instanceSecret, String.class, debugSettings);
        putDebugNullable(json, INSTANCE_PUSH_TOKEN, data.pushToken, String.class, debugSettings);
        putDebugNullable(json, INSTANCE_LAST_USER_ACTIVE_TIME, settings.getLastUserActiveTime(), Long.class, debugSettings);
        putDebugNullable(json, INSTANCE_CONFIG_TIME, settings.getLastSettingsUpdateServerTime(), Long.class, debugSettings);
        putDebugNullable(json, INSTANCE_ADV_ID, config.getStringProperty(InstanceConfig.PropertyType.ADVERTISING_ID), String.class, debugSettings);
        putDebugNullable(json, INSTANCE_DEVICE_CORE_COUNT, config.getIntProperty(InstanceConfig.PropertyType.CORE_COUNT), Integer.class, debugSettings);
        putDebugNullable(json, INSTANCE_DEVICE_RAM_SIZE, config.getIntProperty(InstanceConfig.PropertyType.RAM_SIZE), Integer.class, debugSettings);
        putDebugNullable(json, INSTANCE_SCREEN_WIDTH, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_WIDTH), Integer.class, debugSettings);
        putDebugNullable(json, INSTANCE_SCREEN_HEIGHT, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_HEIGHT), Integer.class, debugSettings);
        // The Wi-Fi name is read and sent only while the device-id-tracking feature is on, as in
        // the live path.
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putDebugNullable(json, INSTANCE_DEVICE_WIFI, network.getNetworkName(), String.class, debugSettings);
        }
        putDebugNonNull(json, INSTANCE_DEVICE_TYPE, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_TYPE), String.class, debugSettings);
        // The SDK version is a fixed literal and must be kept in step with the live path's copy.
        putDebugNonNull(json, INSTANCE_SDK_VERSION, "0.1.186-firebase-support-notify-support-v143-sdk-26", String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_DEVICE_MODEL, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_NAME), String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_DEVICE_VENDOR, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_VENDOR), String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_TIMEZONE, config.getStringProperty(InstanceConfig.PropertyType.TIME_ZONE), String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_LOCALE, Utils.getLocaleUnixId(config.getCurrentLocale()), String.class, debugSettings);
    }

    /**
     * Static debug twin of putCommonInstanceParams. It takes the InstanceData explicitly, so it
     * can be used without a request object.
     */
    static void putDebugCommonInstanceParams(@NonNull JSONObject json, @NonNull InstanceData data, @NonNull SettingsPlugin settings, @NonNull ResourceParams params, @NonNull KeyValueStorage debugSettings) {
        // Проброс данных пользователя, последнего из числа авторизовавшихся
        final Pair<String, Long> currentUserId = settings.getUserId();
        // getUserId may return null. Only a present user yields a login time; otherwise just the
        // empty user id is sent.
        if (currentUserId != null) {
            putDebugNullable(json, INSTANCE_USER_ID, currentUserId.first, String.class, debugSettings);
            putDebugNullable(json, INSTANCE_LAST_USER_LOGIN_TIME, currentUserId.second, Long.class, debugSettings);
        } else {
            putDebugNullable(json, INSTANCE_USER_ID, EMPTY_USER_ID, String.class, debugSettings);
        }
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putDebugNonNull(json, INSTANCE_SYSTEM_ID, data.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID),
                    String.class, debugSettings);
        }
        // When the resource name is empty, the application id and secret go through the non-null
        // helper; when a name exists, the name does and the id and secret become optional.
        if (TextUtils.isEmpty(params.getName())) {
            putDebugNullable(json, INSTANCE_APPLICATION, params.getName(), String.class, debugSettings);
            putDebugNonNull(json, INSTANCE_APPLICATION_ID, params.applicationId, String.class, debugSettings);
            putDebugNonNull(json, INSTANCE_APPLICATION_SECRET, params.applicationSecret, String.class, debugSettings);
        } else {
            putDebugNonNull(json, INSTANCE_APPLICATION, params.getName(), String.class, debugSettings);
            putDebugNullable(json, INSTANCE_APPLICATION_ID, params.applicationId, String.class, debugSettings);
            putDebugNullable(json, INSTANCE_APPLICATION_SECRET, params.applicationSecret, String.class, debugSettings);
        }
        // put application information
        putDebugNonNull(json, INSTANCE_OS_VERSION, data.getStringProperty(InstanceConfig.PropertyType.OS_VERSION), String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_APP_VERSION, data.getStringProperty(InstanceConfig.PropertyType.APP_VERSION), String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_LANGUAGE, data.getCurrentLocale().getLanguage(), String.class, debugSettings);
        putDebugNonNull(json, INSTANCE_PLATFORM, INSTANCE_PLATFORM_ANDROID, String.class, debugSettings);
    }

    /**
     * Adds per-instance fields. Referrer, install time, secret and push token come from the
     * request id snapshot, while activity time, config time and device properties are read live at
     * body-build time.
     */
    private void putInstanceParams(@NonNull JSONObject json, @NonNull InstanceRequestId data) {
        // put instance data
        putNullable(json, INSTANCE_REFERRER, data.installReferrer);
        putNullable(json, INSTANCE_INSTALL_TIME, data.installTime);
        putNullable(json, INSTANCE_SECRET, data.instanceSecret);
        putNullable(json, INSTANCE_PUSH_TOKEN, data.pushToken);
        putNullable(json, INSTANCE_LAST_USER_ACTIVE_TIME, settings.getLastUserActiveTime());
        putNullable(json, INSTANCE_CONFIG_TIME, settings.getLastSettingsUpdateServerTime());
        putNullable(json, INSTANCE_ADV_ID, config.getStringProperty(InstanceConfig.PropertyType.ADVERTISING_ID));
        putNullable(json, INSTANCE_DEVICE_CORE_COUNT, config.getIntProperty(InstanceConfig.PropertyType.CORE_COUNT));
        putNullable(json, INSTANCE_DEVICE_RAM_SIZE, config.getIntProperty(InstanceConfig.PropertyType.RAM_SIZE));
        putNullable(json, INSTANCE_SCREEN_WIDTH, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_WIDTH));
        putNullable(json, INSTANCE_SCREEN_HEIGHT, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_HEIGHT));
        // The Wi-Fi network name is included only when device-id tracking is enabled.
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putNullable(json, INSTANCE_DEVICE_WIFI, network.getNetworkName());
        }
        putNonNull(json, INSTANCE_DEVICE_TYPE, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_TYPE));
        putNonNull(json, INSTANCE_SDK_VERSION, "0.1.186-firebase-support-notify-support-v143-sdk-26");
        putNonNull(json, INSTANCE_DEVICE_MODEL, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_NAME));
        putNonNull(json, INSTANCE_DEVICE_VENDOR, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_VENDOR));
        putNonNull(json, INSTANCE_TIMEZONE, config.getStringProperty(InstanceConfig.PropertyType.TIME_ZONE));
        putNonNull(json, INSTANCE_LOCALE, Utils.getLocaleUnixId(config.getCurrentLocale()));
    }

    private void putCapabilities(@NonNull JSONObject json) {
        // singletonList wraps the one capability, so the array is ["signature"].
        JSONArray capabilities = new JSONArray(Collections.singletonList(CAPABILITY_SIGNATURE));
        putNonNull(json, CAPABILITIES, capabilities);
    }

    private void putDebugCapabilities(@NonNull JSONObject json, @NonNull KeyValueStorage debugSettings) {
        JSONArray capabilities = new JSONArray(Collections.singletonList(CAPABILITY_SIGNATURE));
        putDebugNonNull(json, CAPABILITIES, capabilities, JSONArray.class, debugSettings);
    }

    /**
     * Adds the user, system id, application identity and platform fields shared by both branches.
     * It is static and takes InstanceData and SettingsPlugin as arguments, so it depends on no
     * request state.
     */
    static void putCommonInstanceParams(@NonNull JSONObject json, @NonNull InstanceData data, @NonNull SettingsPlugin settings, @NonNull ResourceParams params) {
        // Проброс данных пользователя, последнего из числа авторизовавшихся
        final Pair<String, Long> currentUserId = settings.getUserId();
        // For example, a user pair ("u1", 1500L) yields last_user_id "u1" and last_user_login_time
        // 1500.
        if (currentUserId != null) {
            putNullable(json, INSTANCE_USER_ID, currentUserId.first);
            putNullable(json, INSTANCE_LAST_USER_LOGIN_TIME, currentUserId.second);
        } else {
            putNullable(json, INSTANCE_USER_ID, EMPTY_USER_ID);
        }
        // The system id is sent only under the device-id-tracking feature flag.
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putNonNull(json, INSTANCE_SYSTEM_ID, data.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID));
        }
        // TextUtils.isEmpty treats both null and "" as empty, so a missing name falls into the
        // id-and-secret branch.
        if (TextUtils.isEmpty(params.getName())) {
            putNullable(json, INSTANCE_APPLICATION, params.getName());
            putNonNull(json, INSTANCE_APPLICATION_ID, params.applicationId);
            putNonNull(json, INSTANCE_APPLICATION_SECRET, params.applicationSecret);
        } else {
            putNonNull(json, INSTANCE_APPLICATION, params.getName());
            putNullable(json, INSTANCE_APPLICATION_ID, params.applicationId);
            putNullable(json, INSTANCE_APPLICATION_SECRET, params.applicationSecret);
        }
        // put application information
        putNonNull(json, INSTANCE_OS_VERSION, data.getStringProperty(InstanceConfig.PropertyType.OS_VERSION));
        putNonNull(json, INSTANCE_APP_VERSION, data.getStringProperty(InstanceConfig.PropertyType.APP_VERSION));
        // Only the language part of the locale goes here. The full locale goes into the locale
        // field set in putInstanceParams.
        putNonNull(json, INSTANCE_LANGUAGE, data.getCurrentLocale().getLanguage());
        putNonNull(json, INSTANCE_PLATFORM, INSTANCE_PLATFORM_ANDROID);
    }

    /**
     * Returns the push token stored in the id, that is, the one this request sends, which may
     * differ from the current registration id.
     */
    public String getUploadedPushToken() {
        return ((InstanceRequestId) data).pushToken;
    }

    //  returning pair in format <referrer, installTime>
    @Nullable
    public Pair<String, Long> getUploadedInstallParams() {
        // Reports what was uploaded. For example, referrer "ref" with a null time gives ("ref",
        // null); both null gives null.
        final InstanceRequestId data = (InstanceRequestId) this.data;
        return (data.installTime != null || data.installReferrer != null) ? new Pair<>(data.installReferrer, data.installTime) : null;
    }

    @Nullable
    public String getUploadedInstanceSecret() {
        // Null when the plugin did not ask for the secret to be sent when the request was created.
        return ((InstanceRequestId) data).instanceSecret;
    }

    /**
     * Builds has_permissions from the permissions the app holds. Each group counts as granted if
     * either of its paired permissions is held; camera and microphone check one permission each.
     */
    private void putPermissions(@NonNull JSONObject json) {
        final JSONArray permissions = new JSONArray();
        if (Utils.hasSelfPermission(context, "android.permission.READ_CALENDAR")
                || Utils.hasSelfPermission(context, "android.permission.WRITE_CALENDAR")) {
            permissions.put(INSTANCE_PERMISSION_CALENDAR);
        }
        if (Utils.hasSelfPermission(context, "android.permission.CAMERA")) {
            permissions.put(INSTANCE_PERMISSION_CAMERA);
        }
        if (Utils.hasSelfPermission(context, "android.permission.READ_CONTACTS")
                || Utils.hasSelfPermission(context, "android.permission.WRITE_CONTACTS")) {
            permissions.put(INSTANCE_PERMISSION_CONTACTS);
        }
        if (Utils.hasSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                || Utils.hasSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            permissions.put(INSTANCE_PERMISSION_LOCATION);
        }
        if (Utils.hasSelfPermission(context, "android.permission.RECORD_AUDIO")) {
            permissions.put(INSTANCE_PERMISSION_MICROPHONE);
        }
        if (Utils.hasSelfPermission(context, "android.permission.CALL_PHONE")
                || Utils.hasSelfPermission(context, "android.permission.READ_PHONE_STATE")) {
            permissions.put(INSTANCE_PERMISSION_PHONE);
        }
        if (Utils.hasSelfPermission(context, "android.permission.READ_SMS")
                || Utils.hasSelfPermission(context, "android.permission.RECEIVE_SMS")) {
            permissions.put(INSTANCE_PERMISSION_SMS);
        }
        if (Utils.hasSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE")
                || Utils.hasSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissions.put(INSTANCE_PERMISSION_STORAGE);
        }
        // With no granted group, the has_permissions key is left out entirely rather than sent as
        // an empty array.
        if (permissions.length() != 0) {
            putNonNull(json, INSTANCE_PERMISSIONS, permissions);
        }
    }

    /**
     * A debug value such as "camera,sms" is split on commas into ["camera","sms"] and sent as is.
     * No trimming happens, so "camera, sms" keeps the leading space.
     */
    private void putDebugPermissions(@NonNull JSONObject json, @NonNull KeyValueStorage debugSettings) {
        final String allowedPermissions = debugSettings.getValue(INSTANCE_PERMISSIONS);
        // An empty or missing debug value falls back to the live permission check.
        if (TextUtils.isEmpty(allowedPermissions)) {
            putPermissions(json); // put actual permissions
        } else {
            String[] permissions = allowedPermissions.split(",");
            // String.split drops trailing empty parts, so a value made only of commas such as ",,"
            // gives zero parts and triggers this exception.
            if (permissions.length == 0) {
                throw new IllegalArgumentException();
            }
            final JSONArray array = new JSONArray();
            for (String permission : permissions) {
                array.put(permission);
            }
            putNonNull(json, INSTANCE_PERMISSIONS, array);
        }
    }

    private void putDebugLocation(@NonNull JSONObject json, @NonNull KeyValueStorage debugSettings) {
        final String latitude = debugSettings.getValue(INSTANCE_LATITUDE);
        final String longitude = debugSettings.getValue(INSTANCE_LONGITUDE);
        final String accuracy = debugSettings.getValue(INSTANCE_ACCURACY);
        // Overrides apply only when all three debug values are non-empty; otherwise the live
        // location is used, so partial overrides are ignored.
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(accuracy)) {
            putLocation(json); // put actual location
        } else {
            // Debug coordinates go into the JSON as the stored strings, while the live path puts
            // the numbers from Location.
            putNullable(json, INSTANCE_LATITUDE, latitude);
            putNullable(json, INSTANCE_LONGITUDE, longitude);
            putNullable(json, INSTANCE_ACCURACY, accuracy);
        }
    }

    private void putLocation(@NonNull JSONObject json) {
        // The first get() here resolves the lazy provider. A null last location leaves all three
        // location keys out.
        final Location lastLocation = provider.get().getLastLocation();
        if (lastLocation != null) {
            putNullable(json, INSTANCE_LATITUDE, lastLocation.getLatitude());
            putNullable(json, INSTANCE_LONGITUDE, lastLocation.getLongitude());
            putNullable(json, INSTANCE_ACCURACY, lastLocation.getAccuracy());
        }
    }

    /**
     * SIM and operator data is read only under the device-id-tracking flag, and only when the
     * reader returns non-null, non-empty data.
     */
    private void putSimData(@NonNull JSONObject json, @NonNull SettingsPlugin settings) {
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            final SimCardData data = simReader.get().getSimCardData();
            if (data != null && !data.isEmpty()) {
                putNullable(json, INSTANCE_DEVICE_SIM_OPERATORS, data.getData(SimCardData.SimDataType.SIM_OPERATOR_NAMES));
                putNullable(json, INSTANCE_DEVICE_SIM_ISO_CODES, data.getData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES));
                putNullable(json, INSTANCE_DEVICE_NETWORK_OPERATORS, data.getData(SimCardData.SimDataType.NETWORK_OPERATOR_NAMES));
            }
        }
    }

    /**
     * Uses the debug SIM values only when all three are non-empty; otherwise it falls back to
     * putSimData. The override branch does not check the tracking feature flag.
     */
    private void putDebugSimData(@NonNull JSONObject json, @NonNull KeyValueStorage debugSettings, @NonNull SettingsPlugin settings) {
        final String simOperatorName = debugSettings.getValue(INSTANCE_DEVICE_SIM_OPERATORS);
        final String networkOperatorName = debugSettings.getValue(INSTANCE_DEVICE_NETWORK_OPERATORS);
        final String simCountryCode = debugSettings.getValue(INSTANCE_DEVICE_SIM_ISO_CODES);
        if (TextUtils.isEmpty(simOperatorName) || TextUtils.isEmpty(simCountryCode) || TextUtils.isEmpty(networkOperatorName)) {
            putSimData(json, settings); // put actual sim data
        } else {
            putNullable(json, INSTANCE_DEVICE_NETWORK_OPERATORS, networkOperatorName);
            putNullable(json, INSTANCE_DEVICE_SIM_OPERATORS, simOperatorName);
            putNullable(json, INSTANCE_DEVICE_SIM_ISO_CODES, simCountryCode);
        }
    }

}
