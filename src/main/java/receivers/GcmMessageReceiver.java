package receivers;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Receives a push message chosen for display; null means there is nothing to show.
 */
public interface GcmMessageReceiver {

    void onReceive(@Nullable NotifyGcmMessage message);
}
