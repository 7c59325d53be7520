package ru.pelraro.lanrabex.response;

import android.support.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.instance.InAppUpdateRequest;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;

public class ItemsResponse extends StatusResponse<InAppUpdateRequest> {
    /**
     * May be null, as marked; check it before iterating.
     */
    @Nullable
    public List<NotifyGcmMessage> items;
}
