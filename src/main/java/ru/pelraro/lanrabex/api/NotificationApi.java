/*
 * Main public surface of the SDK. It combines event collection and user properties from its parent
 * interfaces with property setters, user id, instance id, push token, device id tracking and
 * stored event queries. Results that may not be ready at once, namely the last user id, the push
 * token and stored events, come back through the nested listener interfaces instead of return
 * values.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.logic.managers.NotifyManager;
import ru.pelraro.lanrabex.storage.download.NotifyDownloadManager;

/**
 * Main notify api interface
 */
public interface NotificationApi extends EventsCollector, UserPropertyApi
{
    /**
     * Both values may be null, so an implementer must handle a missing user id or a missing time.
     */
    interface LastUserIdListener
    {
        void onReceived(@Nullable String userId, @Nullable Long timestamp);
    }

    interface PushTokenListener
    {
        void onReceived(@Nullable String token);
    }

    /**
     * Constants declared here are reached as StoredEventListener.KEY and so on by both callers and
     * implementers.
     */
    interface StoredEventListener
    {
        String KEY = "key";
        String VALUE = "value";
        String COUNT = "count";
        String MIN = "min";
        String MAX = "max";
        String TIMESTAMP = "timestamp";
        String SUM = "sum";

        void onReceived(@Nullable List<Bundle> events);
    }

    /**
     * There are four ways to set a property: a single value, a map of object properties, several
     * keys in one batch, or a map of string parameters.
     */
    void setProperty(@NonNull String eventKey, @Nullable Object eventValue);

    void setPropertyObjects(@NonNull String eventKey, @NonNull Map<String, Object> eventProperties);

    void setPropertyBatch(@NonNull Map<String, Object> eventToValue);

    void setPropertyParams(@NonNull String eventKey, @NonNull Map<String, String> eventParams);

    /**
     * The first argument keeps its declared name; the clear flag travels with it.
     */
    void setUserId(@Nullable String application, boolean clear);

    /**
     * The answer is delivered through the listener with the user id and a timestamp, either of
     * which may be null.
     */
    void getLastUserId(@NonNull LastUserIdListener listener);

    String getInstanceId();

    NotifyDownloadManager getNotifyDownloadManager();

    void getPushToken(@NonNull PushTokenListener listener);

    void allowDeviceIdTracking(boolean allow, boolean clear);

    void setTrackingNameMap(Map<Class, String> map);

    NotifyManager getNotifyManagerDebug();

    /**
     * Stored events come back as a nullable list of Bundles through the listener.
     */
    void queryStoredEvents(@NonNull StoredEventListener listener);
}
