/*
 * Declares the string keys of the notify feature flags and provides their default values to
 * FeaturesBase, which is built around the KeyValueStorage passed to the constructor. All eight
 * keys default to TRUE.
 */
package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.api.FeaturesBase;
import ru.pelraro.notify.core.storage.KeyValueStorage;

/**
 * Поддержка экспериментальных флагов.
 */
public final class NotifyFeatures extends FeaturesBase {

    /**
     * Флаг отключения отправки агрегированной аналитики.
     */
    static final String ANALYTICS_UPLOAD = "notify_upload_events";

    /**
     * Функция надобности сохранения аналитики в БД.
     */
    public static final String ANALYTICS_PERSISTENCE = "notify_save_events";

    /**
     * Функция использования агрегационной аналитики.
     */
    public static final String AGGREGATE_EVENTS = "notify_use_aggregation";

    /**
     * Функция поддержки setKeepActivity
     */
    public static final String KEEP_ACTIVITY = "notify_keep_activity";

    /**
     * Defaults to TRUE like the other keys, and it is public, as are the persistence, aggregation
     * and keep-activity keys.
     */
    public static final String KEEP_TOAST = "notify_keep_toast";

    /**
     * Функция отключения восстановления стилей при пересборке платформозависимых форматов.
     */
    static final String NOTIFY_CONTENT_RESTORE = "notify_restore_content";

    /**
     * Функция, отключающая отправку идентификатора устройства на сервер.
     */
    static final String DEVICE_IDENTIFIER_TRACKING = "notify_device_id_tracking";

    static final String NOTIFY_INAPP_USAGE = "notify_use_inapp";

    /**
     * Shared by every instance, since getDefault returns this map itself rather than a copy.
     */
    private static final HashMap<String, Boolean> defaultFeatures = new HashMap<String, Boolean>();

    static {
        // Filled once when the class loads, before any instance can call getDefault, and a key
        // left out here would have no default entry in the returned map.
        defaultFeatures.put(ANALYTICS_UPLOAD, Boolean.TRUE);
        defaultFeatures.put(ANALYTICS_PERSISTENCE, Boolean.TRUE);
        defaultFeatures.put(AGGREGATE_EVENTS, Boolean.TRUE);
        defaultFeatures.put(KEEP_ACTIVITY, Boolean.TRUE);
        defaultFeatures.put(KEEP_TOAST, Boolean.TRUE);
        defaultFeatures.put(NOTIFY_CONTENT_RESTORE, Boolean.TRUE);
        defaultFeatures.put(DEVICE_IDENTIFIER_TRACKING, Boolean.TRUE);
        defaultFeatures.put(NOTIFY_INAPP_USAGE, Boolean.TRUE);
    }

    /**
     * The constructor is package-private, so instances can only be created from
     * ru.pelraro.lanrabex.api.
     */
    NotifyFeatures(@NonNull KeyValueStorage keyValueStorage) {
        super(keyValueStorage);
    }

    @NonNull
    @Override
    protected final Map<String, Boolean> getDefault() {
        return defaultFeatures;
    }
}
