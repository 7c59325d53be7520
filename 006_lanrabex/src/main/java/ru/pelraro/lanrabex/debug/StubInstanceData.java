/*
 * Fakes device and app data for one test instance, keyed by a random instance id that resetId can
 * replace. String properties either embed that id, so all requests from one instance share them,
 * or are random on every call. Integer properties are always 0. Setters and prepare do nothing, so
 * the values they would change keep their fixed results.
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

/**
 * Multiinstance implementation of {@link ru.pelraro.notify.core.storage.InstanceData}.
 * Used for testing purpose.
 */
@NotificationScope
public final class StubInstanceData implements InstanceData {

    private final Context context;
    /**
     * Each object gets a random UUID, so each StubInstanceData starts as a distinct instance;
     * resetId replaces it under the object lock.
     */
    private String instanceId = UUID.randomUUID().toString();

    @Inject
    public StubInstanceData(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void prepare() {
        // do nothing
    }

    @Override
    public void resetId() {
        synchronized (this) {
            instanceId = UUID.randomUUID().toString();
        }
    }

    @Override
    public void setCustomLocale(@NonNull Locale locale) {
        // do nothing
    }

    @Override
    public void setSimDataSendDisabled(boolean disableSimDataSend) {
        // do nothing
    }

    @Override
    public void setLocationUsage(boolean useLocation) {
        // do nothing
    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> attributes) {
        return false;
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public @NonNull String getId() {
        return instanceId;
    }

    @Override
    public String getStringProperty(final InstanceConfig.PropertyType type) {
        // The lock pairs with resetId, so each read sees the id that resetId last wrote; a new
        // Random is made on each call.
        synchronized (this) {
            final Random random = new Random();
            switch (type) {
                // Values tied to the id stay the same for one instance: with id abc, APP_VERSION
                // gives notify_test_app_ver_abc on every call until resetId runs.
                case APP_VERSION:
                    return "notify_test_app_ver_" + instanceId;
                case ADVERTISING_ID:
                    // Advertising and system ids are new on each call, unlike the id-based values.
                    return UUID.randomUUID().toString();
                case SYSTEM_ID:
                    return UUID.randomUUID().toString();
                case DEVICE_NAME:
                    return "notify_test_dev_name_" + instanceId;
                case DEVICE_VENDOR:
                    return "notify_test_vnd_name_" + instanceId;
                case TIME_ZONE:
                    return Utils.getTimeZone();
                case OS_VERSION:
                    return Build.VERSION.RELEASE;
                case CORE_COUNT:
                    // nextInt() draws from the whole int range, including negative values.
                    return Integer.toString(random.nextInt());
                case RAM_SIZE:
                    return Integer.toString(random.nextInt());
                case SCREEN_HEIGHT:
                    return Integer.toString(random.nextInt());
                case SCREEN_WIDTH:
                    return Integer.toString(random.nextInt());
                case DEVICE_TYPE:
                    return "phone";
                // Any other property type gets the prefix plus the instance id.
                default:
                    return "notify_test_" + instanceId;
            }
        }
    }

    @Override
    public Integer getIntProperty(final InstanceConfig.PropertyType type) {
        // Returns 0 for every property type.
        return 0;
    }

    @Override
    public File getCacheFolder() {
        return null;
    }

    @Override
    public Locale getCurrentLocale() {
        return Utils.getCurrentLocale();
    }

    @NonNull
    @Override
    public Boolean isDisabledSimDataSend() {
        // Always false; setSimDataSendDisabled ignores its argument, so nothing changes this
        // result.
        return Boolean.FALSE;
    }

}
