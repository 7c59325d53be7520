package ru.pelraro.notify.core.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Identity of this installation and facts about the device and the application.
 */
public interface InstanceData {
    /**
     * Collects the properties that take time (e.g. the advertising id); call off the main thread.
     */
    void prepare();

    @NonNull
    Context getContext();

    void resetId();

    @NonNull
    String getId();

    String getStringProperty(InstanceConfig.PropertyType type);

    Integer getIntProperty(InstanceConfig.PropertyType type);

    Boolean isDisabledSimDataSend();

    File getCacheFolder();

    Locale getCurrentLocale();

    /**
     * Sends a broadcast to this application only.
     *
     * @return true if some receiver of the application takes the action
     */
    boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extras);

    void setCustomLocale(@NonNull Locale locale);

    void setSimDataSendDisabled(boolean disabled);

    void setLocationUsage(boolean enabled);
}
