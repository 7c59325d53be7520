/*
 * Fake GCM registrar that reports itself as registered and needs no setup.
 */
package ru.pelraro.lanrabex.debug;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotificationScope;
import ru.pelraro.notify.core.gcm.GcmRegistrar;

@NotificationScope
public final class StubGcmRegistrar implements GcmRegistrar {

    @Inject
    StubGcmRegistrar() {

    }

    @Override
    public void initialize() {
        // do nothing
    }

    @Override
    public String getRegistrationId() {
        // Builds a new random id on every call, so two reads give different ids.
        return "notify_test_" + UUID.randomUUID().toString();
    }

    @Override
    public boolean isRegistered() {
        return true;
    }
}
