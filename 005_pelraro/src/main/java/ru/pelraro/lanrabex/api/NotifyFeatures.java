/*
 * Supplies FeaturesBase, which receives the key-value storage, with the built-in defaults for
 * named feature switches. Every switch defaults to on except
 * notify_restrict_background_optimization.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.FeaturesBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;

public final class NotifyFeatures extends FeaturesBase {

    /**
     * Filled once when the class loads.
     */
    private static final HashMap<String, Boolean> defaultFeatures;

    static {
        defaultFeatures = new HashMap<>();
        defaultFeatures.put("notify_upload_events", Boolean.TRUE);
        defaultFeatures.put("notify_save_events", Boolean.TRUE);
        defaultFeatures.put("notify_use_aggregation", Boolean.TRUE);
        defaultFeatures.put("notify_keep_activity", Boolean.TRUE);
        defaultFeatures.put("notify_keep_toast", Boolean.TRUE);
        defaultFeatures.put("notify_restore_content", Boolean.TRUE);
        defaultFeatures.put("notify_device_id_tracking", Boolean.TRUE);
        defaultFeatures.put("notify_use_inapp", Boolean.TRUE);
        defaultFeatures.put("notify_restrict_background_optimization", Boolean.FALSE);
    }

    NotifyFeatures(@NonNull KeyValueStorage storage) {
        super(storage);
    }

    @NonNull
    @Override
    public final Map<String, Boolean> getDefault() {
        // Returns the one static map shared by all instances rather than a copy, so any change
        // made through it affects every caller.
        return defaultFeatures;
    }
}
