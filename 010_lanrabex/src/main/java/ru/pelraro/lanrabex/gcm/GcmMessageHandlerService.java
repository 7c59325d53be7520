/*
 * Receives Firebase Cloud Messaging callbacks and passes each one to the message handler from
 * PlatformInternalFactory, with this service as the context. Incoming messages are forwarded with
 * their sender and data map, and refreshed tokens are forwarded as they arrive.
 */
package ru.pelraro.lanrabex.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.pelraro.lanrabex.api.PlatformInternalFactory;

public class GcmMessageHandlerService extends FirebaseMessagingService {
	private static final String LOG_TAG = "App:GcmHandlerService";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		Map data = message.getData();

		// The whole data map is written to the debug log.
		Log.d(LOG_TAG, String.format("onMessageReceived from %s with %s", from, data.toString()));

		PlatformInternalFactory.getMessageHandler().onMessageReceived(this, from, data);
	}

	@Override
	public void onNewToken(String token) {
		PlatformInternalFactory.getMessageHandler().onNewToken(this, token);
	}
}
