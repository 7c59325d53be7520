/*
 * Receives HMS push callbacks, logs them, and passes each incoming message's sender and data map,
 * and each new token, to the handler returned by PlatformInternalFactory.
 */
package ru.pelraro.lanrabex.gcm;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

import ru.pelraro.lanrabex.api.PlatformInternalFactory;

public class HcmMessageHandlerService extends HmsMessageService {

    private static final String LOG_TAG = "App:HmsHandlerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final String handle = remoteMessage.getFrom();
        final Map<String, String> payload = remoteMessage.getDataOfMap();

        Log.d(LOG_TAG, String.format("onMessageReceived from %s with %s", handle, payload.toString()));

        // The handler is looked up again for every message rather than being held by this service.
        PlatformInternalFactory.getHandler().onMessageReceived(this, handle, payload);
    }

    @Override
    public void onNewToken(String message) {
        Log.d(LOG_TAG, String.format("onNewToken %s", message));
        PlatformInternalFactory.getHandler().onNewToken(this, message);
    }
}
