/*
 * Stands in for device-bound instance data during debug runs. Its shared state is one random UUID
 * string per object, which resetId can replace. getStringProperty builds the app version, device
 * name, vendor and fallback values from that id. It draws the advertising id, system id and
 * numeric sizes fresh on each call, and reads the time zone and OS release from the real device.
 * The other members return fixed values or do nothing, and prepare has an empty body.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

    @NonNull
    private final Context context;
    /**
     * Suffix for the id-based property strings, so all of them change together after resetId.
     */
    @NonNull
    private String id = UUID.randomUUID().toString();

    @Inject
    public NotifyDebugInstanceDataImpl(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void prepare() {

    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void resetId() {
        // Locks the same monitor as getStringProperty, so one property lookup never sees a
        // half-finished swap of the id.
        synchronized (this) {
            id = UUID.randomUUID().toString();
        }
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getStringProperty(InstanceConfig.PropertyType propertyType) {
        synchronized (this) {
            // A new Random for each call makes the numeric properties differ between calls;
            // nextInt() spans the whole int range, so a value such as "-1834" is possible.
            Random rnd = new Random();
            switch (propertyType) {
                case APP_VERSION:
                    return "notify_test_app_ver_" + id;
                case ADVERTISING_ID:
                    // Unlike the id-based values, these two are new UUIDs on every call, even with
                    // the same id.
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
                    return Integer.toString(rnd.nextInt());
                case RAM_SIZE:
                    return Integer.toString(rnd.nextInt());
                case SCREEN_HEIGHT:
                    return Integer.toString(rnd.nextInt());
                case SCREEN_WIDTH:
                    return Integer.toString(rnd.nextInt());
                case DEVICE_TYPE:
                    return "phone";
                // Any property type without its own case lands here; with id "abc" it yields
                // "notify_test_abc".
                default:
                    return "notify_test_" + id;
            }
        }
    }

    @Override
    public Integer getIntProperty(InstanceConfig.PropertyType propertyType) {
        // Gives 0 for every property type, whatever is asked.
        return 0;
    }

    @NonNull
    @Override
    public Boolean isDisabledSimDataSend() {
        return null;
    }

    @Override
    public File getCacheFolder() {
        return null;
    }

    @Override
    public Locale getCurrentLocale() {
        return Utils.getCurrentLocale();
    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> data) {
        return false;
    }

    @Override
    public void setCustomLocale(@NonNull Locale locale) {

    }

    @Override
    public void setSimDataSendDisabled(boolean disabled) {

    }

    @Override
    public void setLocationUsage(boolean enabled) {

    }
}
