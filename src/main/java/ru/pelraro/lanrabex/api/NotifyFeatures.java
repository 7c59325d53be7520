/*
 * Supplies the built-in defaults for feature flags on top of FeaturesBase, which is given the
 * key-value storage. The static map holds ten flags, all on except
 * notify_restrict_background_optimization.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.FeaturesBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;

public final class NotifyFeatures extends FeaturesBase
{
    /**
     * Public, static and mutable, and getDefault hands out this same map, so a put anywhere
     * changes the defaults seen by every instance.
     */
    public static final HashMap<String, Boolean> defaultFeatures;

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
        defaultFeatures.put("notify_use_banner", Boolean.TRUE);
        defaultFeatures.put("notify_restrict_background_optimization", Boolean.FALSE);
    }

    /**
     * The storage is passed straight to FeaturesBase; this class keeps no reference of its own.
     */
    public NotifyFeatures(@NonNull KeyValueStorage storage)
    {
        super(storage);
    }

    @NonNull
    @Override
    public Map<String, Boolean> getDefault()
    {
        return defaultFeatures;
    }
}
