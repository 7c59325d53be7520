package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Map;

import ru.pelraro.notify.core.storage.KeyValueStorage;

/**
 * A common base class for custom app features.
 */
public abstract class FeaturesBase {

    public final KeyValueStorage storage;

    public FeaturesBase(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    /**
     * Checks status of feature with given key.
     *
     * @param key feature key
     * @return boolean feature status (true/false is feature is enabled/disabled)
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isEnabled(@NonNull String key) {
        // Only keys listed in getDefault() are valid; an unknown key throws even if a value for it
        // is stored.
        Boolean aDefault = getDefault().get(key);
        if (aDefault != null) {
            Integer value = storage.getIntegerValue(key, null);
            // A stored value overrides the default. Any stored integer other than 1 reads as
            // disabled.
            return value == null ? aDefault : value == 1;
        } else {
            throw new IllegalArgumentException(String.format(Locale.US, "Feature %s is not defined", key));
        }
    }

    /**
     * Changes status of feature with given key.
     *
     * @param key   feature key
     * @param value new status
     */
    public void set(@NonNull String key, @Nullable Boolean value) {
        // Null means "no change": nothing is stored and process() is not called.
        if (value == null) {
            return;
        }
        // The value is stored before process() runs, so isEnabled() called from process() already
        // sees it.
        storage.putValue(key, value ? 1 : 0);
        process(key, value);
    }

    /**
     * Performs additional task when feature with given key is enabled or disabled.
     *
     * @param key     feature key
     * @param enabled feature status
     */
    public void process(@NonNull String key, boolean enabled) {
    }

    /**
     * Resets all features to default status.
     */
    public void reset() {
        Map<String, Boolean> allDefaults = getDefault();
        for (Map.Entry<String, Boolean> entry : allDefaults.entrySet()) {
            // Removes only stored overrides, so isEnabled() falls back to defaults. process() is
            // not called, and stored keys outside the default map stay.
            storage.removeValue(entry.getKey());
        }
    }

    /**
     * Getter for the default feature status map.
     *
     * @return default feature status map
     */
    @NonNull
    public abstract Map<String, Boolean> getDefault();
}
