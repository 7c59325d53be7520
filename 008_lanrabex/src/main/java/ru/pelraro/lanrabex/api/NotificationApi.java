package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.logic.NotifyPlugin;
import ru.pelraro.lanrabex.storage.content.ContentStorage;

/**
 * Public facade returned by NotificationFactory.get(). The collectEvent overloads differ only in
 * how event data is supplied. The eventFlushed variants let the caller choose instant over delayed
 * sending.
 */
public interface NotificationApi {

    /**
     * Collect event
     *
     * @param event event id
     */
    void collectEvent(@NonNull String event);

    /**
     * Collect event
     *
     * @param event        event id
     * @param eventFlushed delayed or instant send
     */
    void collectEvent(@NonNull String event, boolean eventFlushed);

    /**
     * Collect event with data
     *
     * @param event     event id
     * @param eventData event data
     */
    void collectEvent(@NonNull String event, @NonNull Object eventData);

    /**
     * Collect event with data
     *
     * @param event        Event id
     * @param eventData    event data
     * @param eventFlushed delayed or instant send
     */
    void collectEvent(@NonNull String event, @NonNull Object eventData, boolean eventFlushed);

    /**
     * Collect event with params
     *
     * @param event       Event id
     * @param eventParams event params
     */
    void collectEvent(@NonNull String event, @NonNull Bundle eventParams);

    /**
     * Collect event with params
     *
     * @param event        Event id
     * @param eventParams  event params
     * @param eventFlushed delayed or instant send
     */
    void collectEvent(@NonNull String event, @NonNull Bundle eventParams, boolean eventFlushed);

    /**
     * Collect event with params
     *
     * @param event       Event id
     * @param eventParams event params
     */
    void collectEventParams(@NonNull String event, @NonNull Map<String, String> eventParams);

    /**
     * Collect event with params
     *
     * @param event        Event id
     * @param eventParams  event params
     * @param eventFlushed delayed or instant send
     */
    void collectEventParams(@NonNull String event, @NonNull Map<String, String> eventParams, boolean eventFlushed);

    /**
     * Set user parameter
     *
     * @param parameter parameter id
     * @param value     parameter value
     */
    void setProperty(@NonNull String parameter, @Nullable Object value);

    /**
     * Set user parameter
     *
     * @param parameter  parameter id
     * @param properties parameter values
     */
    void setPropertyObjects(@NonNull String parameter, @NonNull Map<String, Object> properties);

    /**
     * Set user parameters
     *
     * @param properties map of parameter values
     */
    void setPropertyBatch(@NonNull Map<String, Object> properties);

    /**
     * Set user parameter
     *
     * @param parameter  parameter id
     * @param properties parameter values
     */
    void setPropertyParams(@NonNull String parameter, @NonNull Map<String, String> properties);

    /**
     * Collect event with object values
     *
     * @param event     event ID
     * @param eventData event values
     */
    void collectEventObjects(@NonNull String event, @NonNull Map<String, Object> eventData);

    /**
     * Collect event with object values
     *
     * @param event        event ID
     * @param eventData    event values
     * @param eventFlushed send event instantly
     */
    void collectEventObjects(@NonNull String event, @NonNull Map<String, Object> eventData, boolean eventFlushed);

    /**
     * Collect map of events
     *
     * @param eventMap map of events
     */
    void collectEventBatch(@NonNull Map<String, Object> eventMap);

    /**
     * Collect map of events
     *
     * @param eventMap     map of events
     * @param eventFlushed send event instantly
     */
    void collectEventBatch(@NonNull Map<String, Object> eventMap, boolean eventFlushed);

    /**
     * Set user id
     *
     * @param userId        the user id
     * @param persistUserId whether to persist the user id
     */
    void setUserId(@Nullable String userId, boolean persistUserId);

    /**
     * Request last user id
     *
     * @param listener listener to return data
     */
    void getLastUserId(@NonNull LastUserIdListener listener);

    /**
     * Get instance id
     *
     * @return application instance id
     */
    String getInstanceId();

    /**
     * Resource store method
     *
     * @return resource storage
     */
    ContentStorage getNotifyDownloadManager();

    /**
     * The result arrives through the listener, and the token passed to it may be null.
     */
    void getPushToken(@NonNull PushTokenListener listener);

    /**
     * Both flags are passed together in one call.
     */
    void allowDeviceIdTracking(boolean allow, boolean setApiToken);

    /**
     * Debug access to the notify plugin.
     */
    NotifyPlugin getNotifyManagerDebug();

    /**
     * Stored events are delivered asynchronously through the listener, not returned.
     */
    void queryStoredEvents(@NonNull StoredEventListener listener);

    /**
     * Bundle keys used in each entry given to onReceived; callers read values by these names. The
     * list itself may be null.
     */
    interface StoredEventListener {
        String KEY = "key";
        String VALUE = "value";
        String COUNT = "count";
        String MIN = "min";
        String MAX = "max";
        String TIMESTAMP = "timestamp";
        String SUM = "sum";

        void onReceived(@Nullable List<Bundle> data);
    }

    /**
     * Both arguments may be null. The timestamp is boxed so its absence can be told apart from
     * zero.
     */
    interface LastUserIdListener {
        void onReceived(@Nullable String userId, @Nullable Long timestamp);
    }

    /**
     * Callback form of token delivery; the token may be null.
     */
    interface PushTokenListener {
        void onReceived(@Nullable String token);
    }
}
