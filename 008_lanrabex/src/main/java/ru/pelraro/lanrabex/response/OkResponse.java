package ru.pelraro.lanrabex.response;

import android.support.annotation.NonNull;

import ru.pelraro.lanrabex.instance.EventsUploadRequest;

public class OkResponse extends StatusResponse<EventsUploadRequest> {

    /**
     * Builds a response that reports OK without a server reply and belongs to the given upload
     * request.
     */
    public static OkResponse createOk(@NonNull EventsUploadRequest owner) {
        final OkResponse response = new OkResponse();
        response.setOk();
        response.setOwner(owner);
        return response;
    }
}
