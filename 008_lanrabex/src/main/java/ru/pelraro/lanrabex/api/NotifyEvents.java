package ru.pelraro.lanrabex.api;

/**
 * Events processed by library
 * <ul>
 * <li/> general:
 * <ul><li>{@link #NOTIFY_API_APP_FIRST_LAUNCH}</li>
 * <li>{@link #NOTIFY_API_APP_OPEN}</li>
 * <li>{@link #NOTIFY_API_ALLOW_DEVICE_ID_TRACKING_STATE}</li>
 * <li>{@link #FOREGROUND_TIME_PER_SESSION}</li>
 * <li>{@link #BACKGROUND_TIME_PER_SESSION}</li>
 * <li>{@link #NOTIFY_INSTANCE_SECRET_GENERATE}</li>
 * <li>{@link #NOTIFY_API_GCM_TOKEN_FAILURE}</li>
 * <li>{@link #NOTIFY_API_GCM_TOKEN_FAILURE_MAX_ATTEMPT_REACHED}</li>
 * <li>{@link #NOTIFY_API_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE}</li>
 * <li>{@link #NOTIFY_API_UNHANDLED_EXCEPTION}</li>
 * <li>{@link #NOTIFY_API_SILENT_EXCEPTION}</li></ul>
 * <li/> push:
 * <ul><li>{@link #PUSH_STATUS}</li>
 * <li>{@link #PUSH_TOKEN_CHANGED}</li>
 * <li>{@link #DIRECT_PUSH_STATUS}</li>
 * <li>{@link #PUSH_RECEIVED_TYPE}</li>
 * <li>{@link #PUSH_RECEIVED_LANDING_TYPE}</li></ul>
 * <li/> direct:
 * <ul><li>{@link #NOTIFY_INAPP_STATUS}</li></ul>
 * <li/> notifications:
 * <ul><li>{@link #NOTIFY_MESSAGE_STATE_CHANGED}</li>
 * <li>{@link #NOTIFY_MESSAGE_ERROR_TYPE}</li>
 * <li>{@link #NOTIFY_MESSAGE_DISMISSED}</li>
 * <li>{@link #NOTIFY_MESSAGE_DISMISS_TYPE_TOAST}</li>
 * <li>{@link #NOTIFY_MESSAGE_RESTORE_STARTED}</li></ul>
 * <li/> internal:
 * <ul><li>{@link #NOTIFY_API_RESPONSE_ERROR}</li>
 * <li>{@link #NOTIFY_API_RESPONSE_FAILURE}</li>
 * <li>{@link #NOTIFY_API_RESPONSE_HTTP_ERROR}</li></ul>
 * </ul>
 */
public interface NotifyEvents {
    /**
     * Event of app first launch
     * <p/>
     * Triggered on the first run of your application after the installation.
     * <p/>
     * Event: <b>AppFirstLaunch</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_API_APP_FIRST_LAUNCH = "AppFirstLaunch";
    /**
     * Event of opening app
     * <p/>
     * Triggers when your application goes to the foreground from background.
     * <p/>
     * Event: <b>AppOpen</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_API_APP_OPEN = "AppOpen"; // Track on app start
    /**
     * Permission to identify users of library
     * <p/>
     * The value of this event changes after the user has allowed/denied access to device identifier through method {@link EventManager}.
     * <p/>
     * Event: <b>DeviceTracking</b>
     * <br>Value: <b>Y/N</b> ("Y" - allow device tracking, "N" - not allow device tracking)
     */
    String NOTIFY_API_ALLOW_DEVICE_ID_TRACKING_STATE = "DeviceTracking"; // Track on allow/disallow tracking device
    /**
     * Event of FCM registration failure
     * <p/>
     * Event: <b>GcmTokenFailure</b>
     * <br>Value: <b>Error message</b>
     */
    String NOTIFY_API_GCM_TOKEN_FAILURE = "GcmTokenFailure";
    /**
     * Event of exceeding the renewal attempts for FCM token
     * <p/>
     * This event triggers when new attempts to renew FCM token are no more performed.
     * <p/>
     * Event: <b>GcmTokenFailureMaxAttempt</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_API_GCM_TOKEN_FAILURE_MAX_ATTEMPT_REACHED = "GcmTokenFailureMaxAttempt";
    /**
     * Event of unavailable Google Play Services
     * <p/>
     * Event: <b>GpServicesNotAvailable</b>
     */
    String NOTIFY_API_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = "GpServicesNotAvailable";
    /**
     * Event of handling a server response with presented error code
     * <p/>
     * Triggers on receiving any API response with "not ok()" status.
     * <p/>
     * Event: <b>ResponseError</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_API_RESPONSE_ERROR = "ResponseError";
    /**
     * Event of unexpected exception in API handlers
     * <p/>
     * Triggers on processing any API response with unexpected exception produced by our code.
     * <p/>
     * Event: <b>ResponseFailure</b>
     * <br>Value: <b>Error message</b>
     */
    String NOTIFY_API_RESPONSE_FAILURE = "ResponseFailure";
    /**
     * Event of not successful response from server
     * <p/>
     * Event: <b>ResponseHttpError</b>
     * <br>Value: <b>Error message</b>
     */
    String NOTIFY_API_RESPONSE_HTTP_ERROR = "ResponseHttpError";
    /**
     * Event of unhandled exception
     * <p/>
     * Occurs, when the one of Library processors has caught an exception, that was directly thrown out from this processor.
     * <p/>
     * Event: <b>UnhandledException</b>
     * <br>Value: <b>Error message</b>
     */
    String NOTIFY_API_UNHANDLED_EXCEPTION = "UnhandledException";
    /**
     * Event of silent exception
     * <p/>
     * Occurs, when the one of Library processor caught a controlled exception, that will not lead to fatal effects further.
     * <p/>
     * Event: <b>SilentException</b>
     * <br>Value: <b>Error message</b>
     */
    String NOTIFY_API_SILENT_EXCEPTION = "SilentException";
    /**
     * Event of pushes receiving
     * <p/>
     * Triggered on receiving push-notifications after their delivery to the device.
     * <p/>
     * Event: <b>PushStatus</b>
     * <br>Value:
     * <ul><li>{@link #PUSH_STATUS_DELIVERED} - successful delivery</li>
     * <li>{@link #PUSH_STATUS_PING_RECEIVED} - delivery of a dummy message;</li>
     * <li>{@link #PUSH_STATUS_DUPLICATE} - empty message or message with already processed notify_id</li>
     * <li>{@link #PUSH_STATUS_GENERAL_ERROR} - any handling exception</li>
     * <li>{@link #PUSH_STATUS_FORMAT_ERROR} - error in received payload</li>
     * <li>{@link #PUSH_STATUS_EMPTY_META} - error in payload JSON</li>
     * <li>{@link #PUSH_STATUS_TTL_EXPIRED} - TTL error.</li></ul>
     */
    String PUSH_STATUS = "PushStatus"; // Push status value

    /**
     * Event of pushes receiving
     * <p/>
     * Triggered on receiving push-notifications after their delivery to the device.
     * <p/>
     * Event: <b>PushStatus</b>
     *
     */

    String PUSH_STATUS_PING_RECEIVED = "PingReceived";
    /**
     * These are values of the PushStatus event, not event names. The strings themselves are what
     * get reported, so renaming one changes the data the receiver sees, not only the Java symbol.
     */
    String PUSH_STATUS_DELIVERED = "Delivered";
    String PUSH_STATUS_GENERAL_ERROR = "GeneralError";
    String PUSH_STATUS_FORMAT_ERROR = "FormatError";
    String PUSH_STATUS_EMPTY_META = "EmptyMeta";
    /**
     * Same PUSH_STATUS_ prefix as its neighbours, so it belongs with the PushStatus values. Its
     * string is reported unchanged.
     */
    String PUSH_STATUS_INSTANCE_NOT_MATCHED = "InstanceNotMatched";

    String PUSH_STATUS_JSON_ERROR = "JsonError";
    /**
     * TtlExpired is a PushStatus value. NOTIFY_MESSAGE_EXPIRED_TTL below is a separate event name,
     * so the two are not interchangeable.
     */
    String PUSH_STATUS_TTL_EXPIRED = "TtlExpired";
    /**
     * Per the PushStatus description, this value covers both an empty message and a repeated
     * notify_id, so it alone cannot tell those cases apart.
     */
    String PUSH_STATUS_DUPLICATE = "Duplicate";

    /**
     * These two are event names listed under push in the type description. No set of values is
     * declared for them here.
     */
    String PUSH_RECEIVED_TYPE = "PushReceivedType";
    String PUSH_RECEIVED_LANDING_TYPE = "PushReceivedLandingType";

    /**
     * Event of changing unique push token
     * <p/>
     * Triggered when the push-token is received during the first launch of the application,
     * or when this token is somehow changed and then updated on the server.
     * <p/>
     * Event: <b>PushTokenChanged</b>
     * <br>Values:
     * <ul><li>{@link #PUSH_TOKEN_CHANGED_DROP} - token was removed;</li>
     * <li>{@link #PUSH_TOKEN_CHANGED_NEW} - first installation, token was received for the first time;</li>
     * <li>{@link #PUSH_TOKEN_CHANGED_CHANGE} - token was received but it was changed;</li></ul>
     */
    String PUSH_TOKEN_CHANGED = "PushTokenChanged";
    /**
     * Values of PushTokenChanged. New is the first token ever received, Change is a replaced
     * token, Drop is a removed one. They are only meaningful together with that event name.
     */
    String PUSH_TOKEN_CHANGED_DROP = "Drop";
    String PUSH_TOKEN_CHANGED_NEW = "New";
    String PUSH_TOKEN_CHANGED_CHANGE = "Change";
    /**
     * Event for direct pushes
     * <p/>
     * Triggered on receiving push-notification with direct control.
     * <p/>
     * Event: <b>DirectPushStatus</b>
     * <br>Values: {@link #DIRECT_PUSH_STATUS_HANDLED} - the push was handled successfully,
     * {@link #DIRECT_PUSH_STATUS_UNHANDLED} - not handled/skipped.
     */
    String DIRECT_PUSH_STATUS = "DirectPushStatus"; // Direct push status value

    /**
     * Event for direct pushes
     * <p/>
     * Triggered on receiving push-notification with direct control.
     * <p/>
     * Event: <b>DirectPushStatus</b>
     *
     */
    String DIRECT_PUSH_STATUS_HANDLED = "Handled";
    /**
     * Value of DirectPushStatus, paired with Handled above. Unhandled covers both not handled and
     * skipped.
     */
    String DIRECT_PUSH_STATUS_UNHANDLED = "Unhandled";
    /**
     * Event of time, spent in foreground
     * <p/>
     * The time, that user spent inside your application since the moment of its last launch
     * until transition to the background. This value is counted only when the session is finished
     * (i.e. session duration is above 10 seconds without leaving the foreground mode).
     * <p/>
     * Event: <b>ForegroundTimePerSession</b>
     * <br>Value: <b>Duration in seconds</b>
     */
    String FOREGROUND_TIME_PER_SESSION = "ForegroundTimePerSession";
    /**
     * Event of background time
     * <p/>
     * Time, that user spent in background mode, since the moment of transition to the background
     * until its next switch to the foreground.
     * This value is counted only when the session is finished (i.e. session duration is above 10 seconds without leaving the background mode).
     * <p/>
     * Event: <b>BackgroundTimePerSession</b>
     * <br>Value: <b>Duration in seconds</b>
     */
    String BACKGROUND_TIME_PER_SESSION = "BackgroundTimePerSession";
    /**
     * Event of in-app message
     * <p/>
     * Triggered every time, when a direct push event is received.
     * <p/>
     * Event: <b>InAppStatus</b>
     * <br>Values:
     * <ul><li>{@link #NOTIFY_INAPP_STATUS_RECEIVED} - message processing started;</li>
     * <li>{@link #NOTIFY_INAPP_STATUS_UPDATED} - stored content file updated;</li>
     * <li>{@link #NOTIFY_INAPP_STATUS_INVALID} - content file contains invalid data;</li>
     * <li>{@link #NOTIFY_INAPP_STATUS_REMOVED} - content file removed.</li></ul>
     */
    String NOTIFY_INAPP_STATUS = "InAppStatus";

    /**
     * Event of in-app message
     * <p/>
     * Triggered every time, when a direct push event is received.
     * <p/>
     * Event: <b>InAppStatus</b>
     *
     */

    String NOTIFY_INAPP_STATUS_RECEIVED = "Received";
    /**
     * Values of InAppStatus, not event names. Removed, Invalid and Updated all refer to the stored
     * content file, while Received marks the start of processing.
     */
    String NOTIFY_INAPP_STATUS_REMOVED = "Removed";
    String NOTIFY_INAPP_STATUS_INVALID = "Invalid";
    String NOTIFY_INAPP_STATUS_UPDATED = "Updated";
    /**
     * Event of generating Instance secret
     * <p/>
     * Triggered every time, when a new virtual device is registered.
     * <p/>
     * Event: <b>NotifyInstanceSecretGenerate</b>
     */
    String NOTIFY_INSTANCE_SECRET_GENERATE = "NotifyInstanceSecretGenerate";
    /**
     * Event of notification status change
     * <p/>
     * This event is triggered every time the in-app message changes its representation
     * (displayed, opened, closed, etc).
     * <p/>
     * Event: <b>NotifyMessageStateChanged</b>
     * <br>Values:
     * <ul><li>{@link #NOTIFY_MESSAGE_CONTENT_URL_CLICKED} - notification opened;</li>
     * <li>{@link #NOTIFY_MESSAGE_DISMISSED} - notification dismissed;</li>
     * <li>{@link #NOTIFY_MESSAGE_REJECTED} - notification not successfully delivered to user.</li></ul>
     */
    String NOTIFY_MESSAGE_STATE_CHANGED = "NotifyMessageStateChanged"; // New message status value
    /**
     * Event of notification error
     * <p/>
     * This event is triggered every time a notification is falling.
     * This happens on any error at different stages of its lifecycle.
     * <p/>
     * Event: <b>NotifyMessageErrorType</b>
     * <br>Values:
     * <ul><li>{@link #NOTIFY_MESSAGE_INIT_ERROR} - notification initialization error;</li>
     * <li>{@link #NOTIFY_MESSAGE_CONTENT_CACHE_ERROR} - error of notification contents caching;</li>
     * <li>{@link #NOTIFY_MESSAGE_LANDING_RENDER_ERROR} - error of merging the Landing and the Layout;</li>
     * <li>{@link #NOTIFY_MESSAGE_BLOCKED_BY_USER_ERROR} - error while attempting to create a new message that is blocked,
     *  because the user in its settings forbade our Library to show notifications of new messages.<br>
     *  Since this action disables our Library to display any new messages,
     *  the same event will be fired in such cases for any new notification that attempts to open.</li>
     * <li>{@link #NOTIFY_MESSAGE_MAIN_ACTIVITY_ERROR} - error while determining the application main activity;</li>
     * <li>{@link #NOTIFY_MESSAGE_ACTIVITY_ERROR} - error while creating an Activity;</li>
     * <li>{@link #NOTIFY_MESSAGE_WEBLINK_ERROR} - "Landing by external Url" handler error;</li>
     * <li>{@link #NOTIFY_MESSAGE_DEEPLINK_ERROR} - "Landing by DeepLink" handler error;</li>
     * <li>{@link #NOTIFY_MESSAGE_TOAST_BUILD_ERROR} - Toast notification construction error;</li>
     * <li>{@link #NOTIFY_MESSAGE_CONTENT_FORMAT_ERROR} - error in the notification contents serialization;</li>
     * <li>{@link #NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_GENERAL} - message or Toast loading errors;</li>
     * <li>{@link #NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_TIMEOUT} - timeout error in the time of loading the contents for notification;</li></ul>
     */
    String NOTIFY_MESSAGE_ERROR_TYPE = "NotifyMessageErrorType"; // Error type value

    /**
     * Notification error
     *
     */
    String NOTIFY_MESSAGE_INIT_ERROR = "InitError";
    /**
     * Values of NotifyMessageErrorType. The event name stays the same for every failure, so only
     * this string identifies the failing stage.
     */
    String NOTIFY_MESSAGE_CONTENT_CACHE_ERROR = "ContentCacheError";
    String NOTIFY_MESSAGE_LANDING_RENDER_ERROR = "LandingRenderError";
    /**
     * Unlike its neighbours, this value has no Error suffix, so value strings cannot be built from
     * the constant names by a pattern.
     */
    String NOTIFY_MESSAGE_BLOCKED_BY_USER_ERROR = "BlockedByUser";
    /**
     * Declared in the same group, so its string is reported as an error type like the others.
     */
    String NOTIFY_MESSAGE_MANAGER_INIT_ERROR = "ManagerInitError";
    String NOTIFY_MESSAGE_MAIN_ACTIVITY_ERROR = "MainActivityError";
    String NOTIFY_MESSAGE_ACTIVITY_ERROR = "ActivityError";
    String NOTIFY_MESSAGE_WEBLINK_ERROR = "WebLinkError";
    String NOTIFY_MESSAGE_DEEPLINK_ERROR = "DeepLinkError";
    String NOTIFY_MESSAGE_TOAST_BUILD_ERROR = "ToastBuildError";
    String NOTIFY_MESSAGE_CONTENT_FORMAT_ERROR = "ContentFormatError";
    /**
     * The parentheses are part of the reported value. General and Timeout share the
     * ContentDownloadError prefix, so a prefix match on the value counts both.
     */
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_GENERAL = "ContentDownloadError(General)";
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_TIMEOUT = "ContentDownloadError(Timeout)";

    /**
     * Event about expired notification TTL
     * <p/>
     * Triggered when an active message is closed as expired by the user.
     * <p/>
     * Event: <b>NotifyMessageExpiredTtl</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_MESSAGE_EXPIRED_TTL = "NotifyMessageExpiredTtl";
    /**
     * Event of rejected notification
     * <p/>
     * Triggered when the delivery of an active message has failed.
     * <p/>
     * Event: <b>NotifyMessageRejected</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_MESSAGE_REJECTED = "NotifyMessageRejected";
    /**
     * Event of notification link clicks
     * <p/>
     * Triggered when user opened a link, specified for the message (according to message settings).
     * <p/>
     * Event: <b>NotifyMessageContentUrlClicked</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_MESSAGE_CONTENT_URL_CLICKED = "NotifyMessageContentUrlClicked";
    /**
     * Event of error while trying to open a link
     * <p/>
     * Happens in case of exception while processing the link specified in the in-app message
     * (the handler is selected according to the specified link's values).
     * If this error occurs, <i>{@link #NOTIFY_MESSAGE_CONTENT_URL_CLICKED}</i> does not have to occur.
     * <p/>
     * Event: <b>NotifyMessageContentUrlError</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_MESSAGE_CONTENT_URL_ERROR = "NotifyMessageContentUrlError";
    /**
     * Event of opening/expanding a message
     * <p/>
     * Occurs when the in-app message is clicked. If the landing type message is being processed,
     * this event is triggered only after the application is successfully launched.
     * If the Toast type message is being processed,
     * this event is triggered immediately upon clicking on the notification.
     * <p/>
     * Event: <b>NotifyMessageLandingOpened</b>
     * <br>Value: <b>empty</b>
     */
    String NOTIFY_MESSAGE_LANDING_OPENED = "NotifyMessageLandingOpened";
    /**
     * Event of closing a message
     * <p/>
     * Occurs when the in-app message is closed.
     * <p/>
     * Event: <b>NotifyMessageDismissed</b>
     * <br>Values:
     * <ul><li>{@link #NOTIFY_MESSAGE_DISMISS_TYPE_TOAST} - notification was closed;</li>
     * <li>{@link #NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_CLOSE} - notification closed and its
     * Activity destroyed;</li>
     * <li>{@link #NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_HIDE} - notification was hidden</li></ul>
     */
    String NOTIFY_MESSAGE_DISMISSED = "NotifyMessageDismissed";

    /**
     * This is an event name in the NotifyMessage* family. The similar
     * ContentDownloadError(Timeout) above is instead a value of NotifyMessageErrorType.
     */
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_TIMEOUT_EXPIRED = "NotifyMessageContentDownloadTimeoutExpired";

    /**
     * Event of closing a message
     * <p/>
     * Occurs when the in-app message is closed.
     * <p/>
     * Event: <b>NotifyMessageDismissed</b>
     *
     */
    String NOTIFY_MESSAGE_DISMISS_TYPE_TOAST = "Toast";
    /**
     * Values of NotifyMessageDismissed. Toast has the same string as
     * NOTIFY_MESSAGE_RESTORE_STARTED_TOAST, so the value has to be read together with its event
     * name.
     */
    String NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_CLOSE = "ActivityClose";
    String NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_HIDE = "ActivityHide";
    /**
     * Event of restored notification
     * <p/>
     * Triggers when any of the message representations is restored after being closed (for example, by activity close, or screen off).
     * <p/>
     * Event: <b>NotifyMessageRestoreStarted</b>
     * <br>Values
     * <ul><li>{@link #NOTIFY_MESSAGE_RESTORE_STARTED_TOAST} - Toast notification;</li>
     * <li>{@link #NOTIFY_MESSAGE_RESTORE_STARTED_ACTIVITY} - Activity;</li>
     * <li>{@link #NOTIFY_MESSAGE_RESTORE_STARTED_CONTENT} - contents of notification.</li></ul>
     */
    String NOTIFY_MESSAGE_RESTORE_STARTED = "NotifyMessageRestoreStarted";

    /**
     * Event of recovering notifications
     * <p/>
     * Occurs when any of notification representations is restored after being closed (for example, by closing an app or turning off the screen).
     * <p/>
     * Event: <b>NotifyMessageRestoreStarted</b>
     *
     */

    String NOTIFY_MESSAGE_RESTORE_STARTED_TOAST = "Toast";
    /**
     * Values of NotifyMessageRestoreStarted. Toast above repeats a dismiss-type string, so the
     * same value can appear under two different events.
     */
    String NOTIFY_MESSAGE_RESTORE_STARTED_ACTIVITY = "Activity";
    String NOTIFY_MESSAGE_RESTORE_STARTED_CONTENT = "Content";

    /**
     * internal event name delimiter
     */
    char EVENT_NAME_DELIMITER = '_';
    /**
     * max length of user event key
     */
    int MAX_USER_EVENT_KEY_LENGTH = 100;
    /**
     * max length of user event value
     */
    int MAX_USER_EVENT_VALUE_LENGTH = 200;
    /**
     * max length of internal event key
     */
    int MAX_INTERNAL_EVENT_KEY_LENGTH = 100;
    /**
     * max length of internal event value
     */
    int MAX_INTERNAL_EVENT_VALUE_LENGTH = 500;
}
