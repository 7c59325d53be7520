/*
 * Factory that wraps the InstanceData supplied by its provider in a new InstanceDataHolder on each
 * get call.
 */
package ru.pelraro.lanrabex.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.notify.core.storage.InstanceData;

public final class DataStoreFactory implements Factory<InstanceDataHolder> {

    private final Provider<InstanceData> instanceDataProvider;

    private DataStoreFactory(Provider<InstanceData> provider) {
        this.instanceDataProvider = provider;
    }

    public static DataStoreFactory create(Provider<InstanceData> provider) {
        return new DataStoreFactory(provider);
    }

    @Override
    public final InstanceDataHolder get() {
        // The provider is asked on every call, so whether holders share one InstanceData depends
        // only on how that provider is scoped.
        return new InstanceDataHolder(this.instanceDataProvider.get());
    }
}
