package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.requests.EventsApiRequest;

public class EventsApiResponse extends NotifyApiResponseBase<EventsApiRequest> {

    /**
     * Builds a successful response locally. Status is set to OK, while description, detail status
     * and server time stay null.
     */
    public static EventsApiResponse createOk(@NonNull EventsApiRequest owner) {
        final EventsApiResponse response = new EventsApiResponse();
        response.setOk();
        response.setOwner(owner);
        return response;
    }
}
