/*
 * Stands in for GcmRegistrar. It always reports itself registered and hands out a fresh random
 * "notify_test_" registration ID on every request; the injected Context is accepted but not kept.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.notify.core.gcm.GcmRegistrar;

@NotificationScope
public class NotifyDebugRandomGcmRegistrarImpl implements GcmRegistrar {

    @Inject
    NotifyDebugRandomGcmRegistrarImpl(@NonNull Context context) {

    }

    @Override
    public String getRegistrationId() {
        // The ID is not cached, so consecutive calls return different IDs.
        return "notify_test_" + UUID.randomUUID().toString();
    }

    @Override
    public boolean isRegistered() {
        return true;
    }

    @Override
    public void initialize() {

    }
}
