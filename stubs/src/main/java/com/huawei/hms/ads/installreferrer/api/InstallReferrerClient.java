/*
 * Stand-in for the Huawei HMS SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. It answers as a device without HMS Core (availability, advertising
 * id, install referrer); push tokens are made and kept on the device.
 */
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

/** No HMS app store runs here: a connection ends with 1, service unavailable. */
public class InstallReferrerClient {
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(1);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException, IOException {
        throw new IOException("Not connected to the install referrer service");
    }

    public void endConnection() {
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
