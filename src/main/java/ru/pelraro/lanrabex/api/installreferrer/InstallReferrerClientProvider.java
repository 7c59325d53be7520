/*
 * Exposes a platform's install referrer client; PlatformManager extends this interface.
 */
package ru.pelraro.lanrabex.api.installreferrer;

import androidx.annotation.NonNull;

public interface InstallReferrerClientProvider {

    @NonNull
    PlatformInstallReferrerClient getInstallReferrerClient();
}
