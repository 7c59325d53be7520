package ru.pelraro.notify.core.api;

/**
 * Lets the host app veto network use by the library: while it returns false, NetworkManager
 * reports no network, so requests wait.
 */
public interface NetworkSyncInterceptor {
    boolean isSyncAllowed();
}
