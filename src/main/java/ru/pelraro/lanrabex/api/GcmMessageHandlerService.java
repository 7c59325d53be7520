/*
 * Receives Firebase Cloud Messaging callbacks and hands each incoming message's sender and data
 * map, and each new registration token, to the handler from PlatformInternalFactory, passing this
 * service along.
 */
package ru.pelraro.lanrabex.api;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmMessageHandlerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        final String from = remoteMessage.getFrom();
        final Map<String, String> data = remoteMessage.getData();
        // Logs the sender and payload at debug level before delegating.
        Log.d("GcmHandlerService", String.format("onMessageReceived from %s with %s", from, data.toString()));
        PlatformInternalFactory.getMessageHandler().onMessageReceived(this, from, data);
    }

    @Override
    public void onNewToken(String token) {
        PlatformInternalFactory.getMessageHandler().onNewToken(this, token);
    }
}
