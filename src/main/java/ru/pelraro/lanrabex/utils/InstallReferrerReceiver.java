/*
 * Forwards the "referrer" extra of a received broadcast to the intent-processing service. The new
 * intent's action is the name of the INSTALL_REFERRER_RECEIVED bus message, and the value goes
 * under "install_referrer".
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
        if (context == null || intent == null) {
            return;
        }

        // Null when the extra is missing; it is passed along unchanged.
        final String referrer = intent.getStringExtra("referrer");
        FileLog.v("InstallReferrerReceiver", "install referrer received: %s", referrer);

        final Intent processIntent = new Intent(BusMessageType.INSTALL_REFERRER_RECEIVED.name());
        processIntent.putExtra("install_referrer", referrer);
        IntentProcessServiceProcessor.start(context, processIntent);
    }
}
