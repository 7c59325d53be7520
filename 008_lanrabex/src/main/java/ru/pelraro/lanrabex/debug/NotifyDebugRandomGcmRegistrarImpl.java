/*
 * GcmRegistrar that always reports itself as registered and returns a new "notify_test_" id with a
 * random UUID on every getRegistrationId call; the Context passed in is not stored.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.UUID;

import javax.inject.Inject;

import ru.pelraro.notify.core.gcm.GcmRegistrar;

public class NotifyDebugRandomGcmRegistrarImpl implements GcmRegistrar {

	@Inject
	NotifyDebugRandomGcmRegistrarImpl(@NonNull final Context context) {
	}

	public void initialize() {
	}

	@Override
  public String getRegistrationId() {
		return "notify_test_" + UUID.randomUUID().toString();
	}

	@Override
  public boolean isRegistered() {
		return true;
	}

}
