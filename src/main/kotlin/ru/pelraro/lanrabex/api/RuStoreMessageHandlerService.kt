/*
 * Receives RuStore push events and hands them to the shared message handler from
 * PlatformInternalFactory. New tokens pass through as they are. A message is forwarded only when
 * its data has a non-empty "data" entry, which is parsed as a JSON object into a flat string map.
 */
package ru.pelraro.lanrabex.api

import android.util.Log
import org.json.JSONObject
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class RuStoreMessageHandlerService : RuStoreMessagingService() {
    /**
     * Each top-level key becomes an entry holding its value's toString, so {"a":1,"b":{"c":2}}
     * gives a="1" and b as the JSON text {"c":2}.
     */
    private fun JSONObject.toMap(): MutableMap<String, String> = keys().asSequence()
        .associateWithTo(mutableMapOf()) { get(it).toString() }

    override fun onNewToken(token: String) {
        Log.d(RUSTORE_MESSAGING_SERVICE_TAG, "onNewToken token = $token")

        PlatformInternalFactory.getMessageHandler().onNewToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(RUSTORE_MESSAGING_SERVICE_TAG, "Remote message arrived")

        val rawMessage = message.data["data"]
        if (rawMessage.isNullOrEmpty()) {
            Log.d(RUSTORE_MESSAGING_SERVICE_TAG, "Remote message is null or empty, ignore")
            return
        }

        val remoteData = JSONObject(rawMessage).toMap()
        PlatformInternalFactory.getMessageHandler().onMessageReceived(this, null, remoteData)
    }

    override fun onDeletedMessages() {

    }

    override fun onError(errors: List<RuStorePushClientException>) {
        // Each error's stack trace is printed, and none is passed on to the handler.
        errors.forEach { it.printStackTrace() }
    }

    companion object {
        private const val RUSTORE_MESSAGING_SERVICE_TAG = "RuStoreMessagingService"
    }
}
