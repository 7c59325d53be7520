/*
 * Answers InstanceData from the Android context. Device facts are read fresh from Build, Settings,
 * DisplayMetrics and system services on each call, and the installation id is delegated to
 * UnsafeInstallation. User choices are kept as text in a lazily obtained KeyValueStorage and
 * committed in the background. The advertising id is the only cached value: prepare() fills it,
 * and reading that property fills it on demand.
 */
package ru.pelraro.notify.core.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import dagger.Lazy;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;

/**
 * Instance data of the running app and device. The installation id comes from
 * UnsafeInstallation; the user's choices (locale, SIM data, location) are kept in the storage.
 * name is the name of the cache folder.
 */
public class InstanceDataImpl implements InstanceData {

    private static final String TAG = "InstanceData";
    private static final String CUSTOM_LOCALE = "instance_custom_locale";
    private static final String SIM_DATA_SEND_DISABLED = "instance_sim_data_send_disabled";
    private static final String LOCATION_USAGE = "instance_location_usage";

    private final Context context;
    /**
     * Dagger's Lazy, so the storage is only obtained on the first get() by a method that reads or
     * writes a setting.
     */
    private final Lazy<KeyValueStorage> storage;
    private final String name;
    /**
     * Volatile because prepare() and the readers may run on different threads; it stays null while
     * every lookup fails.
     */
    private volatile String advertisingId;

    public InstanceDataImpl(@NonNull Context context, @NonNull Lazy<KeyValueStorage> storage,
                            @NonNull String name) {
        this.context = context;
        this.storage = storage;
        this.name = name;
    }

    @Override
    public void prepare() {
        try {
            // IO and runtime failures are logged and leave advertisingId unchanged, so a later
            // call can try again.
            advertisingId = InternalFactory.getAppModule().providePlatformManager().getAdvertisingId(context);
        } catch (IOException | RuntimeException e) {
            FileLog.e(TAG, "Failed to get advertising id", e);
        }
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void resetId() {
        UnsafeInstallation.reset(context);
    }

    @NonNull
    @Override
    public String getId() {
        // Passing null accepts a stored id whatever application id it was made for; only a missing
        // or empty id makes a new one get created and stored.
        return UnsafeInstallation.id(context, null);
    }

    @Override
    public String getStringProperty(InstanceConfig.PropertyType type) {
        switch (type) {
            case APP_VERSION:
                try {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            case ADVERTISING_ID:
                // fetched on first use: the lookup blocks, and requests are built off the main thread
                if (advertisingId == null) {
                    // A failed lookup leaves the field null, so each read of this property retries
                    // the lookup until one succeeds.
                    prepare();
                }
                return advertisingId;
            case SYSTEM_ID:
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            case DEVICE_NAME:
                return Build.MODEL;
            case DEVICE_VENDOR:
                return Build.MANUFACTURER;
            case TIME_ZONE:
                return Utils.getTimeZone();
            case OS_VERSION:
                return Build.VERSION.RELEASE;
            case DEVICE_TYPE:
                return "phone";
            default:
                // The numeric properties fall through to getIntProperty and come back as text,
                // e.g. a CORE_COUNT of 8 gives "8"; a type neither method handles gives null.
                Integer value = getIntProperty(type);
                return value == null ? null : value.toString();
        }
    }

    @Override
    public Integer getIntProperty(InstanceConfig.PropertyType type) {
        // Fetched before the switch, so the display metrics are read for every type, not only the
        // screen sizes.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (type) {
            case CORE_COUNT:
                return Runtime.getRuntime().availableProcessors();
            case RAM_SIZE:
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                // Bytes to whole mebibytes, truncated: 3221225472 bytes gives 3072.
                return (int) (memoryInfo.totalMem / (1024 * 1024));
            case SCREEN_HEIGHT:
                return metrics.heightPixels;
            case SCREEN_WIDTH:
                return metrics.widthPixels;
            default:
                return null;
        }
    }

    @Override
    public Boolean isDisabledSimDataSend() {
        Integer value = storage.get().getIntegerValue(SIM_DATA_SEND_DISABLED, null);
        // setSimDataSendDisabled stores 1 or 0; null means no choice was made, and any other
        // number reads as false.
        return value == null ? null : value == 1;
    }

    @Override
    public File getCacheFolder() {
        File folder = new File(context.getCacheDir(), name);
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        return folder;
    }

    @Override
    public Locale getCurrentLocale() {
        String tag = storage.get().getValue(CUSTOM_LOCALE);
        // The custom locale is stored as a language tag, e.g. "ru-RU", and rebuilt with
        // forLanguageTag; without one the locale from Utils is used.
        return tag == null ? Utils.getCurrentLocale() : Locale.forLanguageTag(tag);
    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extras) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // The intent is limited to this package, so an empty query result means no receiver of the
        // app takes the action, and nothing is sent.
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            return false;
        }
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public void setCustomLocale(@NonNull Locale locale) {
        storage.get().putValue(CUSTOM_LOCALE, locale.toLanguageTag()).commit();
    }

    @Override
    public void setSimDataSendDisabled(boolean disabled) {
        storage.get().putValue(SIM_DATA_SEND_DISABLED, disabled ? 1 : 0).commit();
    }

    @Override
    public void setLocationUsage(boolean enabled) {
        // Stored as 1 or 0 like the SIM flag; nothing in this class reads it back.
        storage.get().putValue(LOCATION_USAGE, enabled ? 1 : 0).commit();
    }
}
