/*
 * Banner variant of the logic record. It adds no fields and, like the base class, keys each entry
 * by the message id.
 */
package ru.pelraro.lanrabex.logic.storage.banner;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyBannerLogicData extends NotifyLogicData {

    // for json
    private NotifyBannerLogicData() {
    }

    public NotifyBannerLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    @Override
    public String getKey() {
        return message.getMessageId();
    }
}
