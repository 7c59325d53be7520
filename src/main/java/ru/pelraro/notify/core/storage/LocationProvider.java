package ru.pelraro.notify.core.storage;

import android.location.Location;

import androidx.annotation.Nullable;

public interface LocationProvider {
    /**
     * The last known location, or null without location permission.
     */
    @Nullable
    Location getLastLocation();
}
