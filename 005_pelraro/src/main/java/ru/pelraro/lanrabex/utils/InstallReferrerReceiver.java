/*
 * Forwards a received referrer broadcast to IntentProcessServiceProcessor as a new intent whose
 * action is the INSTALL_REFERRER_RECEIVED message name.
 */
package ru.pelraro.lanrabex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.IntentProcessServiceProcessor;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context != null) && (intent != null)) {
            // May be null when the broadcast has no "referrer" extra; it is forwarded as is under
            // the key "install_referrer".
            final String referrer = intent.getStringExtra("referrer");

            FileLog.v("InstallReferrerReceiver", "install referrer received: %s", referrer);

            Intent referrerIntent = new Intent(BusMessageType.INSTALL_REFERRER_RECEIVED.name());
            referrerIntent.putExtra("install_referrer", referrer);
            IntentProcessServiceProcessor.start(context, referrerIntent);

        }
    }
}
