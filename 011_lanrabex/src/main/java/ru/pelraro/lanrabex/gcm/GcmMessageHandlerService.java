/*
 * Receives Firebase Cloud Messaging callbacks and forwards incoming messages, after logging their
 * sender and data, and refreshed tokens to the handler supplied by PlatformInternalFactory,
 * passing this service as the context.
 */
package ru.pelraro.lanrabex.gcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.pelraro.lanrabex.api.PlatformInternalFactory;

public class GcmMessageHandlerService extends FirebaseMessagingService {

    private static final String LOG_TAG = "GcmHandlerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Log.d(LOG_TAG, String.format("onMessageReceived from %s with %s", from, data.toString()));

        // The handler is fetched from the factory on each message instead of being kept in a
        // field.
        PlatformInternalFactory.getMessageHandler().onMessageReceived(this, from, data);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        PlatformInternalFactory.getMessageHandler().onNewToken(this, token);
    }
}
