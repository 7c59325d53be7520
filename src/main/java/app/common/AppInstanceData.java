/*
 * Supplies an InstanceData whose device and app details are synthetic, with most string properties
 * built from a random per-instance UUID so each instance reports itself as a separate device. The
 * constructor creates the id, resetId swaps it under the object's lock, and getStringProperty
 * reads it under that same lock. The setters, prepare and the broadcast hook do nothing, and the
 * int, cache-folder and SIM-flag getters return fixed values.
 */
package app.common;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.utils.Utils;

public class AppInstanceData implements InstanceData {

    private final Context context;
    /**
     * Not final because resetId replaces it; the string properties embed it, so they change with
     * it.
     */
    private String instanceId;

    public AppInstanceData(@NonNull Context context) {
        this.instanceId = UUID.randomUUID().toString();
        this.context = context;
    }

    /**
     * Later getId and getStringProperty calls see the new UUID, while strings already handed out
     * keep the old one.
     */
    public void resetId() {
        synchronized (this) {
            this.instanceId = UUID.randomUUID().toString();
        }
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setCustomLocale(@NonNull Locale locale) {

    }

    @Override
    public void setSimDataSendDisabled(boolean disabled) {

    }

    @Override
    public void setLocationUsage(boolean use) {

    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extraData) {
        return false;
    }

    @NonNull
    @Override
    public Context getContext() {
        return this.context;
    }

    @Nullable
    @Override
    public File getCacheFolder() {
        return null;
    }

    @Override
    @NonNull
    public String getId() {
        return this.instanceId;
    }

    @Override
    public String getStringProperty(InstanceConfig.PropertyType type) {
        synchronized (this) {
            // A new Random on every call, so the numeric properties below differ on each call
            // instead of staying fixed per instance.
            Random random = new Random();
            switch (type) {
                case OS_VERSION:
                    return Build.VERSION.RELEASE;
                case APP_VERSION:
                    return "notify_test_app_ver_" + this.instanceId;
                case DEVICE_NAME:
                    return "notify_test_dev_name_" + this.instanceId;
                case DEVICE_VENDOR:
                    return "notify_test_vnd_name_" + this.instanceId;
                case DEVICE_TYPE:
                    return "phone";
                case TIME_ZONE:
                    return Utils.getTimeZone();
                case ADVERTISING_ID:
                // Both identifiers get a new UUID on each call, unlike the name and version
                // strings, which stay stable until resetId.
                case SYSTEM_ID:
                    return UUID.randomUUID().toString();
                case CORE_COUNT:
                case RAM_SIZE:
                case SCREEN_HEIGHT:
                case SCREEN_WIDTH:
                    // nextInt covers the full int range, so a value such as "-17" can be returned
                    // for a size or count.
                    return Integer.toString(random.nextInt());
                // Any other property type falls back to a generic string ending in the current id.
                default:
                    return "notify_test_" + this.instanceId;
            }
        }
    }

    @Override
    public Integer getIntProperty(InstanceConfig.PropertyType type) {
        // Every integer property reads as 0, whatever the type.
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
}
