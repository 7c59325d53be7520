package ru.pelraro.notify.core.api;

import java.util.List;

import dagger.Lazy;

/**
 * A set of plugins handed to ApiManager.addApiGroup. The group and each of its plugins are
 * initialized on the worker thread.
 */
public interface ApiGroup extends ApiPlugin {
    List<Lazy<ApiPlugin>> getPlugins();
}
