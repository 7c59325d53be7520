/*
 * Declares one creator for each API request type the instance layer sends. Each creator takes only
 * the per-call arguments.
 */
package ru.pelraro.lanrabex.instance;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface RequestFactory {
    InstanceRequest createInstanceRequest();

    EventsUploadRequest createEventsRequest();

    /**
     * The list may be null when the client has no known in-apps.
     */
    InAppUpdateRequest createInAppUpdateRequest(@Nullable List<InAppUpdateRequest.InAppTimestamp> currentInApps);

    ContentRequest createContentRequest(@NonNull String contentId, @NonNull String contentTag);

    CallbackApiRequest createCallbackRequest(@NonNull String callbackId);

    PushStatusRequest createPushStatusRequest(@NonNull String metadata, @NonNull String status,
            long timestamp);
}
