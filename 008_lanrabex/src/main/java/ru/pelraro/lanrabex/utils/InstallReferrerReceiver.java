/*
 * Broadcast receiver that reads the "referrer" string extra from an incoming intent. It forwards
 * the value as the "install_referrer" extra of a new intent whose action is the name of
 * BusMessageType.INSTALL_REFERRER_RECEIVED, and hands that intent to
 * IntentProcessServiceProcessor.start.
 */
package ru.pelraro.lanrabex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.IntentProcessServiceProcessor;
import ru.pelraro.notify.core.utils.components.BusMessageType;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		final String referrer = intent.getStringExtra("referrer");
		// A null or empty referrer ends the call without any logging or forwarding.
		if (TextUtils.isEmpty(referrer)) {
			return;
		}

		FileLog.v("InstallReferrerReceiver", "install referrer received: %s", referrer);
		final Intent processIntent = new Intent(BusMessageType.INSTALL_REFERRER_RECEIVED.name());
		processIntent.putExtra("install_referrer", referrer);
		IntentProcessServiceProcessor.start(context, processIntent);
	}
}
