package ru.pelraro.notify.core.utils;

import androidx.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;

/**
 * Supplies the socket factory for HTTPS connections; null means the platform default.
 */
public interface SocketFactoryProvider {
    @Nullable
    SSLSocketFactory getSocketFactory();
}
