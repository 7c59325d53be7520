/*
 * Instance data stored under the name "NOTIFY_CACHE" whose identifier comes from
 * UnsafeInstallation for the current context, not from the key-value storage.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.notify.core.storage.InstanceDataImpl;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.UnsafeInstallation;

public class NotifyInstanceDataImpl extends InstanceDataImpl {

    @Inject
    NotifyInstanceDataImpl(@NonNull Context context, @NonNull Lazy<KeyValueStorage> keyValueStorage) {
        super(context, keyValueStorage, "NOTIFY_CACHE");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void resetId() {
        // Resetting here and reading in getId() both go through UnsafeInstallation, so the two
        // stay consistent.
        UnsafeInstallation.reset(getContext());
    }

    @NonNull
    @Override
    public String getId() {
        return UnsafeInstallation.id(getContext());
    }
}
