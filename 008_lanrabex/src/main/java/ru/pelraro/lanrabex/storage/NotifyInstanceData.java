/*
 * InstanceData kept in a key-value storage under the cache name NOTIFY_CACHE, whose installation
 * id is read and reset through UnsafeInstallation using the context held by the superclass.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.notify.core.storage.InstanceDataImpl;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.UnsafeInstallation;

public final class NotifyInstanceData extends InstanceDataImpl {

    @Inject
    NotifyInstanceData(@NonNull Context context, @NonNull Lazy<KeyValueStorage> keyValueStorageLazy) {
        super(context, keyValueStorageLazy, "NOTIFY_CACHE");
    }

    public final void resetId() {
        UnsafeInstallation.reset(getContext());
    }

    @NonNull
    public final String getId() {
        return UnsafeInstallation.id(getContext());
    }
}
