package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.lanrabex.api.installreferrer.InstallReferrerClientProvider;

/**
 * Abstraction over a push notification platform (Firebase, Huawei, etc.).
 * Provides access to tokens and device identifiers.
 */

public interface PlatformManager extends InstallReferrerClientProvider {

    /**
     * Platform name strings that getName can return; compare them by string value.
     */
    String PLATFORM_UNKNOWN = "unknown";
    String PLATFORM_HUAWEI = "huawei";
    String PLATFORM_FIREBASE = "firebase";

    /**
     * @return the name of platform.
     */
    @NonNull
    String getName();

    /**
     * @return identifier of the app installation in the platform, or `null`.
     */
    @Nullable
    String getId(@NonNull Context context);

    /**
     * @return the Advertising Id.
     */
    @Nullable
    String getAdvertisingId(@NonNull Context context) throws IOException;

    /**
     * @return the platform status.
     */
    @Nullable
    String getStatus(@NonNull Context context);

    /**
     * Retrieves the push token from platform.
     */
    void getToken(@NonNull Context context,
                  @NonNull String senderId,
                  @NonNull OnResultListener<String> listener);

    /**
     * Enables the platform.
     */
    void enable(@NonNull Context context);

    /**
     * Deletes the push token from platform.
     */
    void deleteToken(@NonNull Context context);

    /**
     * @return true if platform is available on this device.
     */
    boolean isPlatformAvailable(@NonNull Context context);


    /**
     * Carries the asynchronous result of getToken, where T is String.
     */
    interface OnResultListener<T> {

        /**
         * The result is never null; for getToken it is the push token.
         */
        void onSuccess(@NonNull T result);

        /**
         * A failure comes back as an exception passed in here, not thrown to the caller.
         */
        void onFailed(@NonNull Exception exception);
    }
}
