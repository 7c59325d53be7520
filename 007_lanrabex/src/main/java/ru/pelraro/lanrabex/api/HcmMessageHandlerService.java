/*
 * Receives push service callbacks for token refreshes and incoming data messages, and passes each
 * one on to the message handler from PlatformInternalFactory, with this service as the context.
 */
package ru.pelraro.lanrabex.api;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

public class HcmMessageHandlerService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        // The push token is a credential, so it is not written to the log
        Log.d("HmsHandlerService", "onNewToken");
        PlatformInternalFactory.getMessageHandler().onNewToken(
                this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // The payload travels as a string map, and the handler receives it together with the
        // sender.
        Map<String, String> data = remoteMessage.getDataOfMap();

        Log.d("HmsHandlerService", String.format("onMessageReceived from %s with %s", from, data.toString()));
        PlatformInternalFactory.getMessageHandler().onMessageReceived(this, from, data);
    }
}
