package ru.pelraro.notify.core.accounts;

import androidx.annotation.Nullable;

public interface SimCardReader {
    /**
     * One item per SIM, or null when the device has no telephony.
     */
    @Nullable
    SimCardData getSimCardData();
}
