/*
 * Declares one factory method per notify request type, each taking only the values that vary per
 * call; NotifyRequestFactoryImpl supplies the shared dependencies.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface NotifyRequestFactory {
    InstanceApiRequest newInstanceRequest();

    EventsApiRequest newEventsRequest();

    NotifyInAppRequest newNotifyInAppRequest(@Nullable List<NotifyInAppRequest.InAppTimestamp> currentInApps);

    ContentApiRequest newContentRequest(@NonNull String url, @NonNull String type);

    CallbackRequest newCallbackRequest(@NonNull String url);

    NotifyPushStatusApiRequest newNotifyPushStatusRequest(@NonNull String id, @NonNull String status,
                                                          long timestamp);
}
