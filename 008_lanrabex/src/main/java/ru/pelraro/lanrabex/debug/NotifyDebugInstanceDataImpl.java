/*
 * Describes a made-up device for debug requests. The constructor draws a random UUID as id, and
 * getStringProperty derives most identity strings from it, while advertising and system ids and
 * the numeric hardware values are drawn fresh on each call. Setters ignore their input, so resetId
 * is the only way to change the instance. resetId and getStringProperty both lock on the object.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.Utils;

public class NotifyDebugInstanceDataImpl implements InstanceData {
    @Inject
    public NotifyDebugInstanceDataImpl(@NonNull final Context context) {
        this.context = context;
        this.id = UUID.randomUUID().toString();
    }

    public void setSimDataSendDisabled(boolean disabled) {
        // do nothing
    }

    public void setLocationUsage(boolean useLocation) {
        // do nothing
    }

    public void setCustomLocale(@NonNull Locale locale) {
        // do nothing
    }

    /**
     * Replaces the id under the same lock that getStringProperty takes, so one property lookup
     * reads a single id.
     */
    public void resetId() {
        synchronized (this) {
            id = UUID.randomUUID().toString();
        }
    }

    public void prepare() {
    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extra) {
        // Reports false, and no broadcast is sent.
        return false;
    }

    @Nullable
    @Override
    public File getCacheFolder() {
        return null;
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public Integer getIntProperty(InstanceConfig.PropertyType property) {
        // Every int property reads as 0, whichever one is asked for.
        return 0;
    }

    @Override
    public String getStringProperty(InstanceConfig.PropertyType property) {
        String result;

        synchronized (this) {
            // A new Random per call, so the numeric properties below are random signed ints and
            // may be negative.
            Random rnd = new Random();

            switch (property) {
                case APP_VERSION:
                    // Example: with id "abc", APP_VERSION gives "notify_test_app_ver_abc"; device
                    // name and vendor follow the same pattern with their own prefix.
                    result = "notify_test_app_ver_" + id;
                    break;
                case ADVERTISING_ID:
                    // A fresh UUID on each call, so two reads of ADVERTISING_ID or SYSTEM_ID for
                    // the same instance differ.
                    result = UUID.randomUUID().toString();
                    break;
                case SYSTEM_ID:
                    result = UUID.randomUUID().toString();
                    break;
                case DEVICE_NAME:
                    result = "notify_test_dev_name_" + id;
                    break;
                case DEVICE_VENDOR:
                    result = "notify_test_vnd_name_" + id;
                    break;
                case TIME_ZONE:
                    // Time zone, OS version and, through getCurrentLocale, the locale come from
                    // the real device rather than being made up.
                    result = Utils.getTimeZone();
                    break;
                case OS_VERSION:
                    result = Build.VERSION.RELEASE;
                    break;
                case CORE_COUNT:
                    result = Integer.toString(rnd.nextInt());
                    break;
                case RAM_SIZE:
                    result = Integer.toString(rnd.nextInt());
                    break;
                case SCREEN_HEIGHT:
                    result = Integer.toString(rnd.nextInt());
                    break;
                case SCREEN_WIDTH:
                    result = Integer.toString(rnd.nextInt());
                    break;
                case DEVICE_TYPE:
                    result = "phone";
                    break;
                // Any other property type falls back to "notify_test_" plus the id.
                default:
                    result = "notify_test_" + id;
                    break;
            }
        }

        return result;
    }

    @Override
    public Locale getCurrentLocale() {
        return Utils.getCurrentLocale();
    }

    @NonNull
    public Boolean isDisabledSimDataSend() {
        return null;
    }

    @NonNull
    private final Context context;

    /**
     * Not final because resetId replaces it; getId reads it without taking the lock.
     */
    private String id;
}
