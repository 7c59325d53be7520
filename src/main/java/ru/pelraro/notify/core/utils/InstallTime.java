package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

/**
 * When and how the app came to this device, as Utils.getInstallTime reads it.
 */
public final class InstallTime {

    @NonNull
    private final String installType;
    private final long installTimestamp;

    InstallTime(@NonNull String installType, long installTimestamp) {
        this.installType = installType;
        this.installTimestamp = installTimestamp;
    }

    @NonNull
    public String getInstallType() {
        return installType;
    }

    public long getInstallTimestamp() {
        return installTimestamp;
    }
}
