/*
 * Returns the newest cached fix across the enabled location providers, without asking for a new
 * one.
 */
package ru.pelraro.notify.core.storage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.notify.core.utils.Utils;

/**
 * The most recent last known location of any enabled provider the app may read.
 */
public final class LocationProviderImpl implements LocationProvider {

    private final Context context;

    public LocationProviderImpl(@NonNull Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    @Nullable
    @Override
    public Location getLastLocation() {
        // Either permission is enough; with neither, the location service is not queried at all.
        if (!Utils.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !Utils.hasSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // true limits the list to enabled providers; a provider with no cached fix returns null
        // and is skipped.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Picks by fix time, so a fix taken 10 s ago beats one taken 60 s ago; the result
            // stays null if no provider has a fix.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
