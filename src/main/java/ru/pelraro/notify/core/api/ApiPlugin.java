package ru.pelraro.notify.core.api;

/**
 * A lazily created service of the library. ApiManager calls initialize() once, on its worker
 * thread, where the plugin registers its bus handlers.
 */
public interface ApiPlugin {
    void initialize();
}
