/*
 * Receives Firebase Cloud Messaging callbacks and hands them on to the message handler from
 * PlatformInternalFactory, passing this service as the Context. It forwards the data map of each
 * incoming message and each refreshed registration token.
 */
package ru.pelraro.lanrabex.api;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmMessageHandlerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d("GcmHandlerService", String.format("onMessageReceived with %s", data.toString()));
        PlatformInternalFactory.getMessageHandler().onMessageReceived(this, data);
    }

    @Override
    public void onNewToken(String token) {
        PlatformInternalFactory.getMessageHandler().onNewToken(this, token);
    }
}
