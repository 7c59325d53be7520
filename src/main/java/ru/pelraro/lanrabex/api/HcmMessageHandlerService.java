/*
 * Receives Huawei push messages and push-token refreshes and passes each to the message handler
 * from PlatformInternalFactory, with this service as the context.
 */
package ru.pelraro.lanrabex.api;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

public class HcmMessageHandlerService extends HmsMessageService {
  private static final String LOG_TAG = "HmsHandlerService";

  public void onMessageReceived(RemoteMessage remoteMessage) {
    String sender = remoteMessage.getFrom();
    Map<String, String> data = remoteMessage.getDataOfMap();
    // The full data map is logged at debug level before it is handed on.
    Log.d(LOG_TAG, String.format("onMessageReceived from %s with %s", sender, data.toString()));
    PlatformInternalFactory.getMessageHandler().onMessageReceived(this, sender, data);
  }

  public void onNewToken(String token) {
    Log.d(LOG_TAG, "onNewToken");
    PlatformInternalFactory.getMessageHandler().onNewToken(this, token);
  }
}
