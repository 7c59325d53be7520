/*
 * Stand-in for the Huawei HMS SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. It answers as a device without HMS Core (availability, advertising
 * id, install referrer); push tokens are made and kept on the device.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push service HMS Core would bind to: subclasses get the messages and the tokens. */
public abstract class HmsMessageService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
