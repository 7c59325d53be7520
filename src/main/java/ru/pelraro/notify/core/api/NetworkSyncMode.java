package ru.pelraro.notify.core.api;

/**
 * Which networks the library may use for its requests.
 */
public enum NetworkSyncMode {
    ANY,
    WIFI_ONLY
}
