/*
 * Fake push registrar that always reports itself registered. It returns a new random
 * "notify_test_" token on every call, so no two requests share a registration id.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.notify.core.gcm.GcmRegistrar;

public class NotifyDebugRandomGcmRegistrarImpl implements GcmRegistrar {

    @Inject
    NotifyDebugRandomGcmRegistrarImpl(@NonNull Context context) {
    }

    @Override
    public void initialize() {

    }

    @Override
    public boolean isRegistered() {
        return true;
    }

    @Override
    public String getRegistrationId() {
        return "notify_test_" + UUID.randomUUID().toString();
    }
}
