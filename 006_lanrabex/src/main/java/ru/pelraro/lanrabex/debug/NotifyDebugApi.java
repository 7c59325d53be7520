/*
 * Debug hooks that set one user property or create a given number of random users or instances.
 */
package ru.pelraro.lanrabex.debug;

import android.support.annotation.NonNull;

public interface NotifyDebugApi {
    void setProperty(@NonNull String key, @NonNull String value);

    void generateRandomUserProperties(int users);
    void generateRandomInstancesWithUsersAndEvents(int instances);
}
