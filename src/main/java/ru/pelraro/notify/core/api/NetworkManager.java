package ru.pelraro.notify.core.api;

import androidx.annotation.Nullable;

public interface NetworkManager extends ApiPlugin {
    /**
     * True when a connected network is there and the sync policy allows using it.
     */
    boolean hasNetwork();

    /**
     * The Wi-Fi network name, or null when not on Wi-Fi or it is not known.
     */
    @Nullable
    String getNetworkName();

    void addNetworkListener(NetworkListener listener);

    interface NetworkListener {
        /**
         * Called when a usable network appears.
         */
        void onNetworkAvailable();
    }
}
