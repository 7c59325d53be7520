/*
 * Android receiver that turns system date, time and time-zone broadcasts into internal bus
 * messages and passes them to IntentProcessServiceProcessor.start. It ignores a broadcast when
 * context, intent or action is null, or when InternalFactory.hasInstallation returns false.
 */
package ru.pelraro.notify.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public class TimeChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "TimeChangeReceiver";
    /**
     * Extra key read from the incoming time-zone broadcast and copied under the same key onto the
     * outgoing message.
     */
    public static final String TIME_ZONE = "time-zone";

    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        if (!InternalFactory.hasInstallation(context)) {
            return;
        }

        Intent startIntent = null;
        switch(intent.getAction()) {
            case Intent.ACTION_DATE_CHANGED:
            case Intent.ACTION_TIME_CHANGED: {
                startIntent = new Intent(BusMessageType.API_DATE_TIME_CHANGED.toString());
                break;
            }
            case Intent.ACTION_TIMEZONE_CHANGED: {
                startIntent = new Intent(BusMessageType.API_TIME_ZONE_CHANGED.toString());
                // Copies whatever value the broadcast holds, including null.
                startIntent.putExtra(TIME_ZONE, intent.getStringExtra(TIME_ZONE));
                break;
            }
        }

        // Any other action leaves startIntent null, so nothing starts.
        if (startIntent != null) {
            IntentProcessServiceProcessor.start(context, startIntent);
        }
    }
}
