/*
 * Declares an install referrer client: initialize starts it with a Listener, which then receives
 * UTM parameters with referrer properties, a failure, or a disconnection.
 */
package ru.pelraro.lanrabex.api.installreferrer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

public interface PlatformInstallReferrerClient {

    /**
     * String constants shared by every implementation of this interface.
     */
    String REFERRER_CLICK_TIME_PROPERTY = "referrer_click_time";
    String APP_INSTALL_TIME_PROPERTY = "app_install_time";
    String INSTANT_EXPERIENCE_LAUNCHED = "instant_experience_launched";

    void initialize(@NonNull Context context, @NonNull Listener listener);

    interface Listener {

        void onReceived(@NonNull String utmParams,
                        @NonNull Map<String, String> referrerProperties);

        void onFailed(@NonNull Throwable throwable);

        void onDisconnected();
    }
}
