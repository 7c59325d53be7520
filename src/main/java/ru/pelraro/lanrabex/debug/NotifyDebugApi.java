/*
 * Debug operations: write a custom user property, generate random users, instances and events.
 */
package ru.pelraro.lanrabex.debug;

import androidx.annotation.NonNull;

public interface NotifyDebugApi {
    void setProperty(@NonNull String name, @NonNull String value);

    void generateRandomUserProperties(int count);

    void generateRandomInstancesWithUsersAndEvents(int count);
}
