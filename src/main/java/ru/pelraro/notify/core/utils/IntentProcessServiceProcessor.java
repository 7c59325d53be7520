package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Hands an Intent from a receiver or alarm to the SDK: its action names the BusMessageType, and
 * its extras (an empty Bundle when there are none) are the single argument.
 */
public final class IntentProcessServiceProcessor {

    private static final String LOG_TAG = "IntentProcessor";

    private IntentProcessServiceProcessor() {
    }

    public static void start(@NonNull Context context, @NonNull Intent intent) {
        final Bundle extras = intent.getExtras();
        FileLog.v(LOG_TAG, "process %s %s", intent.getAction(), Utils.bundleToString(extras));
        InternalFactory.post(context.getApplicationContext(), MessageBusUtils.createOneArg(
                BusMessageType.valueOf(intent.getAction()), extras != null ? extras : new Bundle()));
    }
}
