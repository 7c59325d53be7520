/*
 * Shared constants for event names, the status values grouped under them, property keys and length
 * limits used when events are collected. Keys such as PushStatus, PushTokenChanged, InAppStatus
 * and BannerStatus are each followed by the values grouped under them. ON_LOW_MEMORY and
 * PUSH_RECEIVED_UNKNOWN are the names that ComponentCallbacksListener and NotificationFactory
 * record.
 */
package ru.pelraro.lanrabex.api;

public interface NotifyEvents
{
    String NOTIFY_API_APP_FIRST_LAUNCH = "AppFirstLaunch";
    String NOTIFY_API_APP_OPEN = "AppOpen";

    String PUSH_RECEIVED_TYPE = "PushReceivedType";
    String PUSH_RECEIVED_LANDING_TYPE = "PushReceivedLandingType";
    /**
     * The PushStatus group starts here: the two states on the next lines and the error, expired
     * and duplicate values below all sit under this one key.
     */
    String PUSH_STATUS = "PushStatus";
    String PUSH_STATUS_PING_RECEIVED = "PingReceived";
    String PUSH_STATUS_DELIVERED = "Delivered";

    String PUSH_STATUS_GENERAL_ERROR = "GeneralError";
    String PUSH_STATUS_FORMAT_ERROR = "FormatError";
    String PUSH_STATUS_EMPTY_META = "EmptyMeta";
    String PUSH_STATUS_INSTANCE_NOT_MATCHED = "InstanceNotMatched";
    String PUSH_STATUS_JSON_ERROR = "JsonError";
    String PUSH_STATUS_TTL_EXPIRED = "TtlExpired";
    String PUSH_STATUS_DUPLICATE = "Duplicate";

    /**
     * Drop, New and Change are the three values grouped under PushTokenChanged.
     */
    String PUSH_TOKEN_CHANGED = "PushTokenChanged";
    String PUSH_TOKEN_CHANGED_DROP = "Drop";
    String PUSH_TOKEN_CHANGED_NEW = "New";
    String PUSH_TOKEN_CHANGED_CHANGE = "Change";

    String PUSH_RECEIVED_UNKNOWN = "PushReceivedUnknown";

    String NOTIFY_APP_VERSION_CHANGED = "AppVersionChanged";
    String FOREGROUND_TIME_PER_SESSION = "ForegroundTimePerSession";
    String BACKGROUND_TIME_PER_SESSION = "BackgroundTimePerSession";
    String ACTIVITY_STARTED = "NotifyActivityStarted";
    String ACTIVITY_STOPPED = "NotifyActivityStopped";
    String FRAGMENT_ATTACHED = "NotifyFragmentAttached";
    String FRAGMENT_DETACHED = "NotifyFragmentDetached";
    String ON_LOW_MEMORY = "OnLowMemory";
    String ON_LOW_STORAGE = "OnLowStorage";

    String NOTIFY_INSTANCE_SECRET_GENERATE = "NotifyInstanceSecretGenerate";

    /**
     * The InApp and Banner groups reuse the same four strings, so a value such as Received has
     * meaning only together with its key.
     */
    String NOTIFY_INAPP_STATUS = "InAppStatus";
    String NOTIFY_INAPP_STATUS_RECEIVED = "Received";
    String NOTIFY_INAPP_STATUS_REMOVED = "Removed";
    String NOTIFY_INAPP_STATUS_INVALID = "Invalid";
    String NOTIFY_INAPP_STATUS_UPDATED = "Updated";

    String NOTIFY_BANNER_STATUS = "BannerStatus";
    String NOTIFY_BANNER_STATUS_RECEIVED = "Received";
    String NOTIFY_BANNER_STATUS_REMOVED = "Removed";
    String NOTIFY_BANNER_STATUS_INVALID = "Invalid";
    String NOTIFY_BANNER_STATUS_UPDATED = "Updated";

    String NOTIFY_MESSAGE_STATE_CHANGED = "NotifyMessageStateChanged";

    /**
     * The error values below all sit under NotifyMessageErrorType.
     */
    String NOTIFY_MESSAGE_ERROR_TYPE = "NotifyMessageErrorType";
    String NOTIFY_MESSAGE_INIT_ERROR = "InitError";
    String NOTIFY_MESSAGE_CONTENT_CACHE_ERROR = "ContentCacheError";
    String NOTIFY_MESSAGE_LANDING_RENDER_ERROR = "LandingRenderError";
    String NOTIFY_MESSAGE_BLOCKED_BY_USER_ERROR = "BlockedByUser";
    String NOTIFY_MESSAGE_MANAGER_INIT_ERROR = "ManagerInitError";
    String NOTIFY_MESSAGE_MAIN_ACTIVITY_ERROR = "MainActivityError";
    String NOTIFY_MESSAGE_ACTIVITY_ERROR = "ActivityError";
    String NOTIFY_MESSAGE_WEBLINK_ERROR = "WebLinkError";
    String NOTIFY_MESSAGE_DEEPLINK_ERROR = "DeepLinkError";
    String NOTIFY_MESSAGE_TOAST_BUILD_ERROR = "ToastBuildError";
    String NOTIFY_MESSAGE_CONTENT_FORMAT_ERROR = "ContentFormatError";
    /**
     * The two download error values share one stem and differ only in the suffix in parentheses,
     * General or Timeout.
     */
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_GENERAL = "ContentDownloadError(General)";
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_TIMEOUT = "ContentDownloadError(Timeout)";

    String NOTIFY_MESSAGE_EXPIRED_TTL = "NotifyMessageExpiredTtl";
    String NOTIFY_MESSAGE_REJECTED = "NotifyMessageRejected";
    String NOTIFY_MESSAGE_CONTENT_URL_CLICKED = "NotifyMessageContentUrlClicked";
    String NOTIFY_MESSAGE_CONTENT_URL_ERROR = "NotifyMessageContentUrlError";
    String NOTIFY_MESSAGE_LANDING_OPENED = "NotifyMessageLandingOpened";
    String NOTIFY_MESSAGE_DISMISSED = "NotifyMessageDismissed";
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_TIMEOUT_EXPIRED = "NotifyMessageContentDownloadTimeoutExpired";

    /**
     * Toast appears both as a dismiss type and as a restore start value, so the key decides which
     * one is meant.
     */
    String NOTIFY_MESSAGE_DISMISS_TYPE_TOAST = "Toast";
    String NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_CLOSE = "ActivityClose";
    String NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_HIDE = "ActivityHide";
    String NOTIFY_MESSAGE_RESTORE_STARTED = "NotifyMessageRestoreStarted";
    String NOTIFY_MESSAGE_RESTORE_STARTED_TOAST = "Toast";
    String NOTIFY_MESSAGE_RESTORE_STARTED_ACTIVITY = "Activity";
    String NOTIFY_MESSAGE_RESTORE_STARTED_CONTENT = "Content";

    /**
     * Three separate names for the ways an API response can go wrong: an error, a failure or an
     * HTTP error.
     */
    String NOTIFY_API_RESPONSE_ERROR = "ResponseError";
    String NOTIFY_API_RESPONSE_FAILURE = "ResponseFailure";
    String NOTIFY_API_RESPONSE_HTTP_ERROR = "ResponseHttpError";

    String NOTIFY_API_GCM_TOKEN_FAILURE = "GcmTokenFailure";
    String NOTIFY_API_GCM_TOKEN_FAILURE_MAX_ATTEMPT_REACHED = "GcmTokenFailureMaxAttempt";
    String NOTIFY_API_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = "GpServicesNotAvailable";

    String NOTIFY_API_UNHANDLED_EXCEPTION = "UnhandledException";
    String NOTIFY_API_SILENT_EXCEPTION = "SilentException";

    String NOTIFY_API_ALLOW_DEVICE_ID_TRACKING_STATE = "DeviceTracking";

    // install referrer
    String NOTIFY_INSTALL_REFERRER = "InstallReferrer";

    /**
     * Property keys are lower case with underscores, unlike the CamelCase event names; the
     * process-related ones share the pi_ prefix.
     */
    String NOTIFY_PROP_HAS_NETWORK = "has_network";
    String NOTIFY_PROP_LAST_TRIM = "pi_last_trim";
    String NOTIFY_PROP_LRU = "pi_lru";
    String NOTIFY_PROP_IMPORTANCE = "pi_importance";
    String NOTIFY_PROP_IMPORTANCE_REASON = "pi_importance_reason_code";

    /**
     * User events get 100 characters for keys and 200 for values; internal events keep the same
     * key limit but allow 500 for values.
     */
    int MAX_USER_EVENT_KEY_LENGTH = 100;
    int MAX_USER_EVENT_VALUE_LENGTH = 200;
    int MAX_INTERNAL_EVENT_KEY_LENGTH = 100;
    int MAX_INTERNAL_EVENT_VALUE_LENGTH = 500;

    /**
     * Declared as a char, not a String, so it can be passed straight to char-based string
     * operations.
     */
    char EVENT_NAME_DELIMITER = '_';
}
