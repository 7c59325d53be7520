/*
 * Builds the JSON body of a PUT to "instance/<id>" that reports this installation's user,
 * application credentials, device properties, location, SIM data, granted permissions and an
 * environment tag. getPostData assembles the object once and caches its UTF-8 bytes. The values
 * come from the InstanceRequestData captured at construction (referrer, install time, push token,
 * instance secret) plus live reads from settings, config, network, the lazily resolved location
 * provider and the SIM reader. In debug mode with a debug store, each put step is swapped for a
 * debug twin; for location, SIM data, permissions and environment the twin uses stored overrides
 * and otherwise falls back to the live step. The getUploaded accessors return what the request
 * data carried, and the answer is parsed into InstanceApiResponse.
 */
package ru.pelraro.lanrabex.requests;

import android.Manifest.permission;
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
import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.json.JsonParseException;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Request for the instance method; the typed payload lives in the inherited data field and is
 * always an InstanceRequestData, which the casts below rely on.
 */
public class InstanceApiRequest extends NotifyApiRequestBase<InstanceApiResponse> {

	private static final String INSTANCE_METHOD_NAME = "instance";

	/**
	 * The key under which the instance secret is sent; it is only non-null when settings asked for
	 * it at construction.
	 */
	private static final String INSTANCE_SECRET = "instance_secret";

	// features params
	private static final String CAPABILITIES = "capabilities";
	/**
	 * The only capability this request advertises; both capability steps send it as a one-element
	 * array.
	 */
	private static final String CAPABILITY_SIGNATURE = "signature";

	// application and platform params
	private static final String INSTANCE_APPLICATION = "application";
	private static final String INSTANCE_APPLICATION_ID = "application_id";
	private static final String INSTANCE_APPLICATION_SECRET = "secret";
	private static final String INSTANCE_LANGUAGE = "language";
	private static final String INSTANCE_OS_VERSION = "os_version";
	private static final String INSTANCE_PLATFORM = "platform";

	// common instance params
	private static final String INSTANCE_APP_VERSION = "application_version";
	private static final String INSTANCE_SYSTEM_ID = "system_id";
	private static final String INSTANCE_LAST_USER_LOGIN_TIME = "last_user_login_time";
	private static final String INSTANCE_USER_ID = "last_user_id";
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
	private static final String INSTANCE_LATITUDE = "latitude";
	private static final String INSTANCE_LONGITUDE = "longitude";
	private static final String INSTANCE_ACCURACY = "accuracy";
	private static final String INSTANCE_PERMISSIONS = "has_permissions";

	/**
	 * Filled from the server time of the last settings update kept in settings.
	 */
	private static final String INSTANCE_CONFIG_TIME = "config_time";

	// permission groups reported in has_permissions
	private static final String INSTANCE_PERMISSION_CALENDAR = "calendar";
	private static final String INSTANCE_PERMISSION_CAMERA = "camera";
	private static final String INSTANCE_PERMISSION_CONTACTS = "contacts";
	private static final String INSTANCE_PERMISSION_LOCATION = "location";
	private static final String INSTANCE_PERMISSION_MICROPHONE = "microphone";
	private static final String INSTANCE_PERMISSION_PHONE = "phone";
	private static final String INSTANCE_PERMISSION_SMS = "sms";
	private static final String INSTANCE_PERMISSION_STORAGE = "storage";
	/**
	 * Sent as last_user_id when settings hold no user, so the key is still present and no login
	 * time is sent.
	 */
	private static final String EMPTY_USER_ID = "";

	/**
	 * Key of the environment tag; putEnvironment sends the hms value, and a non-empty debug store
	 * entry under this same key replaces it.
	 */
	private static final String INSTANCE_ENVIRONMENT_PARAM = "env";
	private static final String INSTANCE_ENVIRONMENT_HMS = "hms";
	private static final String INSTANCE_ENVIRONMENT_FIREBASE = "gps";

	/**
	 * Cache of the serialized body: null until the first getPostData call, then reused, so later
	 * changes to settings or device state are not reflected in this request.
	 */
	private byte[] postData;

	/**
	 * Lazy so that the location provider and SIM reader are only obtained when putLocation or
	 * putSimData runs.
	 */
	private final Lazy<LocationProvider> provider;
	private final Lazy<SimCardReader> simReader;
	private final NotifyApiSettings settings;
	private final NotifyResourceParams params;
	private final BuildConfigProvider buildConfigProvider;

	/**
	 * Создание нового запроса установки и обновления параметров инстанса
	 *
	 * @param network     любая реализация {@link NetworkManager}
	 * @param params      параметры приложения
	 * @param config      любая реализация {@link InstanceData}
	 * @param provider    любая реализация {@link LocationProvider}
	 * @param simReader   любая реализация {@link SimCardReader}
	 * @param registrar   любая реализация {@link GcmRegistrar}
	 * @param settings    любая реализация {@link NotifyApiSettings}
	 * @param appConfig   конфигурация приложения
	 * @see NetworkManager
	 * @see NotifyResourceParams
	 * @see InstanceData
	 * @see LocationProvider
	 * @see SimCardReader
	 * @see GcmRegistrar
	 * @see NotifyApiSettings
	 * @see ApplicationModule.ApplicationStartConfig
	 */
	protected InstanceApiRequest(@NonNull NetworkManager network, @NonNull NotifyResourceParams params,
								 @NonNull InstanceData config, @NonNull Lazy<LocationProvider> provider,
								 @NonNull Lazy<SimCardReader> simReader, @NonNull GcmRegistrar registrar,
								 @NonNull NotifyApiSettings settings, @NonNull ApplicationModule.ApplicationStartConfig appConfig) {
		// Captures install params, user id and push token at construction time; the instance
		// secret is put in only when settings say it must be sent, otherwise the data holds null
		// for it.
		super(config, network, appConfig,
			  new InstanceRequestData(settings.getInstallParams(), settings.getUserId(),
				  registrar.getRegistrationId(), settings.needToSendInstanceSecret() ? settings.getInstanceSecret() : null));
		this.params = params;
		this.provider = provider;
		this.simReader = simReader;
		this.settings = settings;
		this.buildConfigProvider = new BuildConfigProvider();
	}

	protected InstanceApiRequest(@NonNull NetworkManager network, @NonNull NotifyResourceParams params,
								 @NonNull InstanceData config, @NonNull Lazy<LocationProvider> provider,
								 @NonNull Lazy<SimCardReader> simReader, @NonNull NotifyApiSettings settings,
		 						 @NonNull ApplicationModule.ApplicationStartConfig appConfig, @NonNull RequestSerializedData data) {
		// Restores the request data from its serialized JSON form, so a persisted request can be
		// rebuilt with the same referrer, token and secret it was created with.
		super(config, network, appConfig, JsonParser.fromJson(data.json, InstanceRequestData.class));
		this.params = params;
		this.provider = provider;
		this.simReader = simReader;
		this.settings = settings;
		this.buildConfigProvider = new BuildConfigProvider();
	}

	@NonNull
	@Override
	public String getApiNameForStatistics() {
		return INSTANCE_METHOD_NAME;
	}

	@Override
	public String getMethodName() {
		// Appends the instance id from config, e.g. an id of abc gives instance/abc; Locale.US
		// keeps the formatting independent of the device locale.
		return String.format(Locale.US, "%s/%s", INSTANCE_METHOD_NAME, config.getId());
	}

	@Override
	protected InstanceApiResponse parseJsonAnswer(String jsonAnswer) throws JsonParseException {
		return JsonParser.fromJson(jsonAnswer, InstanceApiResponse.class);
	}

	@Override
	public HttpConnection.Method getHttpMethod() {
		// PUT, so the server treats the body as the instance's current state under the id in the
		// method path.
		return HttpConnection.Method.PUT;
	}

	@Override
	@Nullable
	@VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
	public byte[] getPostData() throws ClientException {
		// Builds the body only on the first call; every later call returns the same byte array.
		if (postData == null) {
			InstanceRequestData data = (InstanceRequestData) this.data;
			JSONObject jsonRequest = new JSONObject();

			try {
				KeyValueStorage store = appConfig.getDebugSettings();
				// The debug branch needs both the debug flag and a debug store; with the flag on
				// but no store, debug_mode is still sent but live values are used.
				boolean debugEnabled = appConfig.isDebugMode() && store != null;
				if (appConfig.isDebugMode()) {
					jsonRequest.put(INSTANCE_DEBUG_MODE, 1);
				}

				// Both branches run the same seven steps in the same order, so a key written by
				// more than one step keeps the value written last.
				if (debugEnabled) {
					putDebugCommonInstanceParams(jsonRequest, config, settings, params, store);
					putDebugInstanceParams(jsonRequest, data, store);
					putDebugCapabilities(jsonRequest, store);
					putDebugLocation(jsonRequest, store);
					putDebugSimData(jsonRequest, store, settings);
					putDebugPermissions(jsonRequest, store);
					putDebugEnvironment(jsonRequest, store);
				} else {
					putCommonInstanceParams(jsonRequest, config, settings, params);
					putInstanceParams(jsonRequest, data);
					putCapabilities(jsonRequest);
					putLocation(jsonRequest);
					putSimData(jsonRequest, settings);
					putPermissions(jsonRequest);
					putEnvironment(jsonRequest);
				}

				// Encoded as UTF-8 bytes; if the encoding were missing the failure is rethrown as
				// a ClientException with the default reason.
				postData = jsonRequest.toString().getBytes("UTF-8");
			} catch (JSONException jsonException) {
				// JSON errors from any put step surface as ClientException, and postData stays
				// null so the next call retries the whole build.
				throw new ClientException(jsonException);
			} catch (UnsupportedEncodingException exception) {
				throw new ClientException(exception.toString(), ClientException.ClientReason.DEFAULT);
			}
		}

		return postData;
	}

	private void putDebugInstanceParams(@NonNull JSONObject jsonRequest, @NonNull InstanceRequestData data,
										@NonNull KeyValueStorage store) throws JSONException {
		// Debug counterpart of putInstanceParams: same keys and values in the same order, with
		// each value passed to the debug helpers together with its type and the debug store.
		putDebugNullable(jsonRequest, INSTANCE_REFERRER, data.referrer, String.class, store);
		putDebugNullable(jsonRequest, INSTANCE_INSTALL_TIME, data.installTimestamp, Long.class, store);
		putDebugNullable(jsonRequest, INSTANCE_SECRET, data.instanceSecret, String.class, store);
		putDebugNullable(jsonRequest, INSTANCE_PUSH_TOKEN, data.pushToken, String.class, store);
		putDebugNullable(jsonRequest, INSTANCE_LAST_USER_ACTIVE_TIME, settings.getLastUserActiveTime(), Long.class, store);
		putDebugNullable(jsonRequest, INSTANCE_CONFIG_TIME, settings.getLastSettingsUpdateServerTime(), Long.class, store);
		putDebugNullable(jsonRequest, INSTANCE_ADV_ID, config.getStringProperty(InstanceConfig.PropertyType.ADVERTISING_ID), String.class, store);
		putDebugNullable(jsonRequest, INSTANCE_DEVICE_CORE_COUNT, config.getIntProperty(InstanceConfig.PropertyType.CORE_COUNT), Integer.class, store);
		putDebugNullable(jsonRequest, INSTANCE_DEVICE_RAM_SIZE, config.getIntProperty(InstanceConfig.PropertyType.RAM_SIZE), Integer.class, store);
		putDebugNullable(jsonRequest, INSTANCE_SCREEN_WIDTH, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_WIDTH), Integer.class, store);
		putDebugNullable(jsonRequest, INSTANCE_SCREEN_HEIGHT, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_HEIGHT), Integer.class, store);

		// The wifi network name is added only when the device-id-tracking feature is enabled,
		// matching the live path.
		if(settings.isFeatureEnabled("notify_device_id_tracking")) {
			putDebugNullable(jsonRequest, INSTANCE_DEVICE_WIFI, network.getNetworkName(), String.class, store);
		}

		putDebugNonNull(jsonRequest, INSTANCE_DEVICE_TYPE, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_TYPE), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_SDK_VERSION, "0.2.1-huawei-debug", String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_DEVICE_MODEL, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_NAME), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_DEVICE_VENDOR, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_VENDOR), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_TIMEZONE, config.getStringProperty(InstanceConfig.PropertyType.TIME_ZONE), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_LOCALE, Utils.getLocaleUnixId(config.getCurrentLocale()), String.class, store);
	}

	static void putDebugCommonInstanceParams(@NonNull JSONObject jsonRequest, @NonNull InstanceData config,
											 @NonNull NotifyApiSettings settings,
											 @NonNull NotifyResourceParams params,
											 @NonNull KeyValueStorage store) throws JSONException {
		// The pair holds the last user id and the login time; when the pair is null only an empty
		// user id is sent.
		Pair<String, Long> userId = settings.getUserId();
		if (userId != null) {
			putDebugNullable(jsonRequest, INSTANCE_USER_ID, userId.first, String.class, store);
			putDebugNullable(jsonRequest, INSTANCE_LAST_USER_LOGIN_TIME, userId.second, Long.class, store);
		} else {
			putDebugNullable(jsonRequest, INSTANCE_USER_ID, EMPTY_USER_ID, String.class, store);
		}

		// The system id is sent only when the device-id-tracking feature is enabled in settings.
		if(settings.isFeatureEnabled("notify_device_id_tracking")) {
			putDebugNonNull(jsonRequest, INSTANCE_SYSTEM_ID, config.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID), String.class, store);
		}

		// without an application name, id and secret are required
		if (TextUtils.isEmpty(params.getName())) {
			// TextUtils.isEmpty is true for both null and an empty name, so a null name takes this
			// branch too.
			putDebugNullable(jsonRequest, INSTANCE_APPLICATION, params.getName(), String.class, store);
			putDebugNonNull(jsonRequest, INSTANCE_APPLICATION_ID, params.applicationId, String.class, store);
			putDebugNonNull(jsonRequest, INSTANCE_APPLICATION_SECRET, params.secret, String.class, store);
		} else {
			putDebugNonNull(jsonRequest, INSTANCE_APPLICATION, params.getName(), String.class, store);
			putDebugNullable(jsonRequest, INSTANCE_APPLICATION_ID, params.applicationId, String.class, store);
			putDebugNullable(jsonRequest, INSTANCE_APPLICATION_SECRET, params.secret, String.class, store);
		}

		// OS version, app version and language come from config, and the platform is always the
		// fixed android value.
		putDebugNonNull(jsonRequest, INSTANCE_OS_VERSION, config.getStringProperty(InstanceConfig.PropertyType.OS_VERSION), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_APP_VERSION, config.getStringProperty(InstanceConfig.PropertyType.APP_VERSION), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_LANGUAGE, config.getCurrentLocale().getLanguage(), String.class, store);
		putDebugNonNull(jsonRequest, INSTANCE_PLATFORM, INSTANCE_PLATFORM_ANDROID, String.class, store);
	}

	/**
	 * Adds per-request values from the captured data (referrer, install time, secret, push token)
	 * and live values from settings, config and network.
	 */
	private void putInstanceParams(@NonNull JSONObject jsonRequest, @NonNull InstanceRequestData data) throws JSONException {
		putNullable(jsonRequest, INSTANCE_REFERRER, data.referrer);
		putNullable(jsonRequest, INSTANCE_INSTALL_TIME, data.installTimestamp);
		putNullable(jsonRequest, INSTANCE_SECRET, data.instanceSecret);
		putNullable(jsonRequest, INSTANCE_PUSH_TOKEN, data.pushToken);
		putNullable(jsonRequest, INSTANCE_LAST_USER_ACTIVE_TIME, settings.getLastUserActiveTime());
		putNullable(jsonRequest, INSTANCE_CONFIG_TIME, settings.getLastSettingsUpdateServerTime());
		putNullable(jsonRequest, INSTANCE_ADV_ID, config.getStringProperty(InstanceConfig.PropertyType.ADVERTISING_ID));
		putNullable(jsonRequest, INSTANCE_DEVICE_CORE_COUNT, config.getIntProperty(InstanceConfig.PropertyType.CORE_COUNT));
		putNullable(jsonRequest, INSTANCE_DEVICE_RAM_SIZE, config.getIntProperty(InstanceConfig.PropertyType.RAM_SIZE));
		putNullable(jsonRequest, INSTANCE_SCREEN_WIDTH, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_WIDTH));
		putNullable(jsonRequest, INSTANCE_SCREEN_HEIGHT, config.getIntProperty(InstanceConfig.PropertyType.SCREEN_HEIGHT));

		if(settings.isFeatureEnabled("notify_device_id_tracking")) {
			putNullable(jsonRequest, INSTANCE_DEVICE_WIFI, network.getNetworkName());
		}

		// The sdk version sent is the fixed literal below, not a value read from config.
		putNonNull(jsonRequest, INSTANCE_DEVICE_TYPE, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_TYPE));
		putNonNull(jsonRequest, INSTANCE_SDK_VERSION, "0.2.1-huawei-debug");
		putNonNull(jsonRequest, INSTANCE_DEVICE_MODEL, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_NAME));
		putNonNull(jsonRequest, INSTANCE_DEVICE_VENDOR, config.getStringProperty(InstanceConfig.PropertyType.DEVICE_VENDOR));
		putNonNull(jsonRequest, INSTANCE_TIMEZONE, config.getStringProperty(InstanceConfig.PropertyType.TIME_ZONE));
		putNonNull(jsonRequest, INSTANCE_LOCALE, Utils.getLocaleUnixId(config.getCurrentLocale()));
	}

	private void putCapabilities(@NonNull JSONObject jsonRequest) throws JSONException {
		putNonNull(jsonRequest, CAPABILITIES, new JSONArray(Collections.singletonList(CAPABILITY_SIGNATURE)));
	}

	private void putDebugCapabilities(@NonNull JSONObject jsonRequest, @NonNull KeyValueStorage store) throws JSONException {
		putDebugNonNull(jsonRequest, CAPABILITIES, new JSONArray(Collections.singletonList(CAPABILITY_SIGNATURE)), JSONArray.class, store);
	}

	/**
	 * Static and given all its inputs, so it reads nothing from a request instance; the debug twin
	 * above mirrors it step by step.
	 */
	static void putCommonInstanceParams(@NonNull JSONObject jsonRequest, @NonNull InstanceData config,
										@NonNull NotifyApiSettings settings,
										@NonNull NotifyResourceParams params) throws JSONException {
		Pair<String, Long> userId = settings.getUserId();
		if (userId != null) {
			putNullable(jsonRequest, INSTANCE_USER_ID, userId.first);
			putNullable(jsonRequest, INSTANCE_LAST_USER_LOGIN_TIME, userId.second);
		} else {
			// With no stored user the empty id still marks the key, and last_user_login_time is
			// left out entirely.
			putNullable(jsonRequest, INSTANCE_USER_ID, EMPTY_USER_ID);
		}

		if(settings.isFeatureEnabled("notify_device_id_tracking")) {
			// Same feature flag that gates wifi and SIM data; with it off, no system id is sent.
			putNonNull(jsonRequest, INSTANCE_SYSTEM_ID, config.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID));
		}

		// without an application name, id and secret are required
		if (TextUtils.isEmpty(params.getName())) {
			// Without a name the server must identify the app by id and secret, so those two
			// become the required fields; with a name they are optional.
			putNullable(jsonRequest, INSTANCE_APPLICATION, params.getName());
			putNonNull(jsonRequest, INSTANCE_APPLICATION_ID, params.applicationId);
			putNonNull(jsonRequest, INSTANCE_APPLICATION_SECRET, params.secret);
		} else {
			putNonNull(jsonRequest, INSTANCE_APPLICATION, params.getName());
			putNullable(jsonRequest, INSTANCE_APPLICATION_ID, params.applicationId);
			putNullable(jsonRequest, INSTANCE_APPLICATION_SECRET, params.secret);
		}

		putNonNull(jsonRequest, INSTANCE_OS_VERSION, config.getStringProperty(InstanceConfig.PropertyType.OS_VERSION));
		putNonNull(jsonRequest, INSTANCE_APP_VERSION, config.getStringProperty(InstanceConfig.PropertyType.APP_VERSION));
		// Language only, e.g. a locale of ru_RU yields ru, while the locale key above carries the
		// full identifier built by Utils.getLocaleUnixId.
		putNonNull(jsonRequest, INSTANCE_LANGUAGE, config.getCurrentLocale().getLanguage());
		putNonNull(jsonRequest, INSTANCE_PLATFORM, INSTANCE_PLATFORM_ANDROID);
	}

	public String getUploadedPushToken() {
		// Returns the push token captured at construction, which is the token this request sends.
		return ((InstanceRequestData) data).pushToken;
	}

	@Nullable
	public Pair<String, Long> getUploadedInstallParams() {
		InstanceRequestData data = (InstanceRequestData) this.data;
		// Null only when both values are missing; with a referrer but no timestamp the pair still
		// returns, with null as its second value.
		if (data.installTimestamp == null && data.referrer == null) {
			return null;
		}
		return new Pair<>(data.referrer, data.installTimestamp);
	}

	@Nullable
	public String getUploadedInstanceSecret() {
		// Null when settings did not ask for the secret at construction, because the data then
		// holds no secret.
		return ((InstanceRequestData) data).instanceSecret;
	}

	/**
	 * Reports permission groups, not single permissions: a group is listed when any of its
	 * permissions is granted.
	 */
	private void putPermissions(@NonNull JSONObject jsonRequest) throws JSONException {
		JSONArray permissions = new JSONArray();
		// Checks run in fixed order, so with CAMERA and ACCESS_FINE_LOCATION granted the array is
		// camera then location.
		if (Utils.hasSelfPermission(context, permission.READ_CALENDAR) ||
			Utils.hasSelfPermission(context, permission.WRITE_CALENDAR)) {
			permissions.put(INSTANCE_PERMISSION_CALENDAR);
		}
		if (Utils.hasSelfPermission(context, permission.CAMERA)) {
			permissions.put(INSTANCE_PERMISSION_CAMERA);
		}
		if (Utils.hasSelfPermission(context, permission.READ_CONTACTS) ||
			Utils.hasSelfPermission(context, permission.WRITE_CONTACTS)) {
			permissions.put(INSTANCE_PERMISSION_CONTACTS);
		}
		if (Utils.hasSelfPermission(context, permission.ACCESS_COARSE_LOCATION) ||
			Utils.hasSelfPermission(context, permission.ACCESS_FINE_LOCATION)) {
			permissions.put(INSTANCE_PERMISSION_LOCATION);
		}
		if (Utils.hasSelfPermission(context, permission.RECORD_AUDIO)) {
			permissions.put(INSTANCE_PERMISSION_MICROPHONE);
		}
		if (Utils.hasSelfPermission(context, permission.CALL_PHONE) ||
			Utils.hasSelfPermission(context, permission.READ_PHONE_STATE)) {
			permissions.put(INSTANCE_PERMISSION_PHONE);
		}
		if (Utils.hasSelfPermission(context, permission.READ_SMS) ||
			Utils.hasSelfPermission(context, permission.RECEIVE_SMS)) {
			permissions.put(INSTANCE_PERMISSION_SMS);
		}
		if (Utils.hasSelfPermission(context, permission.READ_EXTERNAL_STORAGE) ||
			Utils.hasSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE)) {
			permissions.put(INSTANCE_PERMISSION_STORAGE);
		}
		// When no group is granted the has_permissions key is left out instead of being sent as an
		// empty array.
		if (permissions.length() != 0) {
			putNonNull(jsonRequest, INSTANCE_PERMISSIONS, permissions);
		}
	}

	private void putEnvironment(JSONObject jsonRequest) throws JSONException {
		// Live builds always send the hms tag; only the debug path can send another value.
		putNonNull(jsonRequest, INSTANCE_ENVIRONMENT_PARAM, INSTANCE_ENVIRONMENT_HMS);
	}

	private void putDebugEnvironment(JSONObject jsonRequest, KeyValueStorage store) throws JSONException {
		// A non-empty store value is sent verbatim as the environment tag; an empty or missing one
		// falls back to the live tag.
		String tokens = store.getValue(INSTANCE_ENVIRONMENT_PARAM);
		if (TextUtils.isEmpty(tokens)) {
			putEnvironment(jsonRequest);
		} else {
			putNonNull(jsonRequest, INSTANCE_ENVIRONMENT_PARAM, tokens);
		}
	}

	private void putDebugPermissions(@NonNull JSONObject jsonRequest, @NonNull KeyValueStorage store) throws JSONException {
		// The store value is a comma-separated list of group names that replaces the live
		// permission check completely.
		String tokens = store.getValue(INSTANCE_PERMISSIONS);
		if (TextUtils.isEmpty(tokens)) {
			putPermissions(jsonRequest);
		} else {
			if (tokens == null) {
				throw new IllegalArgumentException();
			}

			// String.split drops trailing empty strings, so a value of just a comma yields a
			// zero-length array and an IllegalArgumentException.
			String[] splitTokens = tokens.split(",");
			if (splitTokens.length == 0) {
				throw new IllegalArgumentException();
			}

			// Tokens are copied as-is without trimming, so a value of camera, sms gives camera and
			// a token with a leading space.
			JSONArray permissions = new JSONArray();
			for (String token : splitTokens) {
				permissions.put(token);
			}

			putNonNull(jsonRequest, INSTANCE_PERMISSIONS, permissions);
		}
	}

	private void putDebugLocation(@NonNull JSONObject jsonRequest, @NonNull KeyValueStorage store) throws JSONException {
		// Location is overridden only as a set: all three stored strings must be non-empty,
		// otherwise the live last location is used.
		String latitude = store.getValue(INSTANCE_LATITUDE);
		String longitude = store.getValue(INSTANCE_LONGITUDE);
		String accuracy = store.getValue(INSTANCE_ACCURACY);
		if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(accuracy)) {
			putLocation(jsonRequest);
		} else {
			// Stored override values are sent as the strings read from the store, whereas the live
			// path sends numbers.
			putNullable(jsonRequest, INSTANCE_LATITUDE, latitude);
			putNullable(jsonRequest, INSTANCE_LONGITUDE, longitude);
			putNullable(jsonRequest, INSTANCE_ACCURACY, accuracy);
		}
	}

	private void putLocation(@NonNull JSONObject jsonRequest) throws JSONException {
		// Calling get on the Lazy obtains the provider here; with no last location none of the
		// three keys is sent.
		Location lastLocation = provider.get().getLastLocation();
		if (lastLocation != null) {
			putNullable(jsonRequest, INSTANCE_LATITUDE, lastLocation.getLatitude());
			putNullable(jsonRequest, INSTANCE_LONGITUDE, lastLocation.getLongitude());
			putNullable(jsonRequest, INSTANCE_ACCURACY, lastLocation.getAccuracy());
		}
	}

	private void putSimData(@NonNull JSONObject jsonRequest, @NonNull NotifyApiSettings settings) throws JSONException {
		// SIM data is read only when the device-id-tracking feature is enabled; with it off, none
		// of the SIM keys is sent.
		if(settings.isFeatureEnabled("notify_device_id_tracking")) {
			SimCardData simCardData = this.simReader.get().getSimCardData();
			// Keys are written only when the reader returns data that is not empty.
			if (simCardData != null && !simCardData.isEmpty()) {
				putNullable(jsonRequest, INSTANCE_DEVICE_SIM_OPERATORS, simCardData.getData(SimCardData.SimDataType.SIM_OPERATOR_NAMES));
				putNullable(jsonRequest, INSTANCE_DEVICE_SIM_ISO_CODES, simCardData.getData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES));
				putNullable(jsonRequest, INSTANCE_DEVICE_NETWORK_OPERATORS, simCardData.getData(SimCardData.SimDataType.NETWORK_OPERATOR_NAMES));
			}
		}
	}

	/**
	 * Debug twin of putSimData; stored overrides are used only when all three values are
	 * non-empty, and then the feature flag is not checked.
	 */
	private void putDebugSimData(@NonNull JSONObject jsonRequest, @NonNull KeyValueStorage store, @NonNull NotifyApiSettings settings) throws JSONException {
		String simOperatorNames = store.getValue(INSTANCE_DEVICE_SIM_OPERATORS);
		// This local is read from the network-operator key and is written back under that same key
		// below.
		String simCountryCodes = store.getValue(INSTANCE_DEVICE_NETWORK_OPERATORS);
		String simISOCodes = store.getValue(INSTANCE_DEVICE_SIM_ISO_CODES);
		// If any of the three stored values is missing the whole set falls back to putSimData,
		// which still checks the feature flag.
		if (TextUtils.isEmpty(simOperatorNames) || TextUtils.isEmpty(simISOCodes) || TextUtils.isEmpty(simCountryCodes)) {
			putSimData(jsonRequest, settings);
		} else {
			putNullable(jsonRequest, INSTANCE_DEVICE_NETWORK_OPERATORS, simCountryCodes);
			putNullable(jsonRequest, INSTANCE_DEVICE_SIM_OPERATORS, simOperatorNames);
			putNullable(jsonRequest, INSTANCE_DEVICE_SIM_ISO_CODES, simISOCodes);
		}
	}

	static final class BuildConfigProvider {

	}
}
