/*
 * Adds three push-only flags to the stored message state, all starting false. The private
 * no-argument constructor is used when the data is read back from JSON.
 */
package ru.pelraro.lanrabex.logic.storage.push;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Stored state of one push notification.
 */
@SuppressWarnings("unused")
public class NotifyPushLogicData extends NotifyLogicData {
    public boolean ttlExpiredSend = false;
    public boolean ignoreContentDownload = false;
    public boolean notifiedOnce = false;

    // for json
    private NotifyPushLogicData() {
    }

    public NotifyPushLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }
}
