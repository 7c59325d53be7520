/*
 * Receives Huawei push callbacks and forwards each new token, and each incoming message's sender
 * and data map, to the message handler from PlatformInternalFactory, passing the service itself as
 * the context.
 */
package ru.pelraro.lanrabex.gcm;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

import ru.pelraro.lanrabex.api.PlatformInternalFactory;

public class HcmMessageHandlerService extends HmsMessageService {

    private static final String LOG_TAG = "HmsHandlerService";

    @Override
    public void onNewToken(final String token) {
        Log.d(LOG_TAG, String.format("onNewToken %s", token));
        PlatformInternalFactory.getMessageHandler().onNewToken(this, token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final String from = message.getFrom();
        // The data map is logged at debug level and then handed on unchanged.
        final Map data = message.getDataOfMap();

        Log.d(LOG_TAG, String.format("onMessageReceived from %s with %s",
            from, data.toString()));

        PlatformInternalFactory.getMessageHandler().onMessageReceived(this,
            from, data);
    }
}
