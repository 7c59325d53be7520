/*
 * Filters incoming platform push messages by their source field and hands each matching one,
 * together with a sender id, to InternalFactory for delivery.
 */
package app.notify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import ru.pelraro.lanrabex.api.PlatformMessageHandler;
import ru.pelraro.notify.core.api.InternalFactory;

/**
 * Forwards only push messages whose "source" is "lanrabex" and ignores every other sender.
 */
public class GcmMessageHandler implements PlatformMessageHandler {

    @Override
    public void onMessageReceived(@NonNull Context context,
                                  @Nullable String senderId,
                                  @NonNull Map<String, String> data) {
        // Both a missing source key and any other source value fail this check, so such messages
        // are only logged.
        boolean isLanrabexSource = data.containsKey("source")
                && "lanrabex".equals(data.get("source"));
        if (isLanrabexSource) {
            // A null or empty sender id is replaced with the server id from InternalFactory before
            // delivery.
            if (senderId == null || TextUtils.isEmpty(senderId)) {
                senderId = InternalFactory.getLanrabexServerId(context);
            }

            InternalFactory.deliverGcmMessageIntent(
                    context, senderId, data);
        } else {
            Log.w("PlatformMessageHandler", String.format("Ignore message from %s . It is not %s source",
                    senderId, "lanrabex"));
        }
    }

    @Override
    public void onNewToken(@NonNull Context context, @NonNull String token) {
        // The new token itself is not used; InternalFactory is asked to refresh the token on its
        // own.
        InternalFactory.refreshGcmToken(context);
    }
}
