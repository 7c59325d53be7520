/*
 * Factory that builds a new NotifyInstanceData on each get, taking the context from its provider
 * and handing over the key-value storage as a lazy handle instead of a built instance.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.storage.KeyValueStorage;

public final class NotifyInstanceDataFactory implements Factory<NotifyInstanceData> {

    private final Provider<Context> contextProvider;
    private final Provider<KeyValueStorage> keyValueStorageProvider;

    private NotifyInstanceDataFactory(Provider<Context> provider, Provider<KeyValueStorage> provider2) {
        this.contextProvider = provider;
        this.keyValueStorageProvider = provider2;
    }

    public static NotifyInstanceDataFactory create(Provider<Context> provider, Provider<KeyValueStorage> provider2) {
        return new NotifyInstanceDataFactory(provider, provider2);
    }

    @Override
    public final NotifyInstanceData get() {
        // DoubleCheck.lazy wraps the storage provider so it is called only on the first get of the
        // handle and that instance is reused afterwards; each factory get makes a separate handle.
        return new NotifyInstanceData(this.contextProvider.get(), DoubleCheck.lazy(this.keyValueStorageProvider));
    }
}
