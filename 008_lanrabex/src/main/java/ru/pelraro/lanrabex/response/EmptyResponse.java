package ru.pelraro.lanrabex.response;

import ru.pelraro.lanrabex.instance.PushStatusRequest;

/**
 * Adds no fields; only the common status data is read.
 */
public class EmptyResponse extends StatusResponse<PushStatusRequest> {
}
