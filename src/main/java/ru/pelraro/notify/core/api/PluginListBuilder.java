package ru.pelraro.notify.core.api;

import dagger.Lazy;

import java.util.LinkedList;
import java.util.List;

public final class PluginListBuilder {

    private final LinkedList<Lazy<ApiPlugin>> plugins = new LinkedList<>();

    public <T extends ApiPlugin> PluginListBuilder add(final Lazy<T> plugin) {
        //noinspection unchecked
        plugins.add((Lazy) plugin);
        return this;
    }

    public List<Lazy<ApiPlugin>> build() {
        // This is the live list, not a copy.
        return plugins;
    }
}
