/*
 * Supplies InstanceData for the debug component with a fake device identity built around a random
 * instance ID. getStringProperty derives the app version, device name and vendor from that ID, so
 * they stay stable until resetId() replaces it. Advertising and system IDs and the numeric
 * hardware properties are re-randomized on every call. Configuration setters ignore their input,
 * and the context is held only to be returned by getContext().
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

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.Utils;

@NotificationScope
public class NotifyDebugInstanceDataImpl implements InstanceData {

    private final Context context;
    /**
     * Created once per instance and replaced only by resetId.
     */
    private String id = UUID.randomUUID().toString();

    @Inject
    public NotifyDebugInstanceDataImpl(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Gives the same object a new identity; afterwards APP_VERSION, DEVICE_NAME and DEVICE_VENDOR
     * all embed the new ID.
     */
    public void resetId() {
        synchronized (this) {
            id = UUID.randomUUID().toString();
        }
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setCustomLocale(@NonNull Locale locale) {

    }

    @Override
    public void setSimDataSendDisabled(boolean disabledSimDataSend) {

    }

    @Override
    public void setLocationUsage(boolean enabled) {

    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull final String serviceName, @Nullable Map<String, String> extras) {
        return false;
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
    public String getStringProperty(InstanceConfig.PropertyType propertyType) {
        // Locking on this object keeps the switch from reading id while resetId is replacing it.
        synchronized (this) {
            final Random rnd = new Random();
            switch (propertyType) {
                case APP_VERSION:
                    // Example: with id "abc", this yields "notify_test_app_ver_abc" until resetId
                    // runs.
                    return "notify_test_app_ver_" + id;
                case ADVERTISING_ID:
                    return UUID.randomUUID().toString();
                case SYSTEM_ID:
                    return UUID.randomUUID().toString();
                case DEVICE_NAME:
                    return "notify_test_dev_name_" + id;
                case DEVICE_VENDOR:
                    return "notify_test_vnd_name_" + id;
                case TIME_ZONE:
                    return Utils.getTimeZone();
                case OS_VERSION:
                    return Build.VERSION.RELEASE;
                case CORE_COUNT:
                    // nextInt() covers the whole int range, so core count, RAM size and screen
                    // dimensions can be negative or zero and differ on every call.
                    return Integer.toString(rnd.nextInt());
                case RAM_SIZE:
                    return Integer.toString(rnd.nextInt());
                case SCREEN_HEIGHT:
                    return Integer.toString(rnd.nextInt());
                case SCREEN_WIDTH:
                    return Integer.toString(rnd.nextInt());
                case DEVICE_TYPE:
                    return "phone";
                default:
                    // Any property type not listed above falls back to a string that embeds the
                    // current ID.
                    return "notify_test_" + id;
            }
        }
    }

    @Override
    public Integer getIntProperty(InstanceConfig.PropertyType propertyType) {
        // Every integer property is 0, whatever its type.
        return 0;
    }

    @Override
    public Locale getCurrentLocale() {
        return Utils.getCurrentLocale();
    }

    @NonNull
    @Override
    public Boolean isDisabledSimDataSend() {
        return Boolean.FALSE;
    }

    @Override
    public File getCacheFolder() {
        return null;
    }
}
