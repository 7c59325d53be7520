/*
 * Declares one creator for each request the SDK sends: instance, events, in-app and banner
 * fetches, content downloads, callbacks and push status reports.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface NotifyRequestFactory {
    InstanceApiRequest createInstanceRequest();

    EventsApiRequest createEventsRequest();

    /**
     * The list parameters here and in createBannerRequest are nullable; every other reference
     * parameter must be non-null.
     */
    NotifyInAppRequest createInAppRequest(@Nullable List<RequestTimestamp> currentInApps);

    NotifyBannerRequest createBannerRequest(@Nullable List<RequestTimestamp> currentBanners);

    ContentApiRequest createContentRequest(@NonNull String url, @NonNull String type);

    CallbackRequest createCallbackRequest(@NonNull String url);

    NotifyPushStatusApiRequest createPushStatusRequest(@NonNull String id, @NonNull String status,
                                                       long timestamp);
}
