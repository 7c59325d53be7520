package ru.pelraro.notify.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;
import java.util.TreeSet;

import ru.pelraro.notify.core.utils.components.BusMessageType;

/**
 * Receives the SDK's alarms (and the notification actions NotificationBase builds) and posts each
 * into the SDK as the bus message its action names, with its extras as a Bundle.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentProcessServiceProcessor.start(context, intent);
    }

    @NonNull
    public static AlarmBuilder create(@NonNull Context context, boolean nonWakeup) {
        return new AlarmBuilder(context, nonWakeup);
    }

    /**
     * A broadcast to this receiver. Action and extras are also written into the data Uri, so
     * intents that differ only in extras (two notifications, ONCE and PERIODIC checks) stay apart
     * as PendingIntents.
     */
    @Nullable
    public static PendingIntent createPendingIntent(@NonNull Context context, @NonNull String action,
                                             @NonNull Bundle extras, int flags) {
        final Uri.Builder data = new Uri.Builder().scheme("lanrabex").authority(action);
        for (String key : new TreeSet<>(extras.keySet())) {
            data.appendQueryParameter(key, String.valueOf(extras.get(key)));
        }
        final Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(action)
                .setData(data.build())
                .putExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    public static final class AlarmBuilder {
        /**
         * Up to this part of the delay is added at random, so alarms of many devices spread out.
         */
        private static final int RANDOM_SHIFT_DIVIDER = 10;
        private static final Random RANDOM = new Random();

        @NonNull
        private final Context context;
        private final boolean nonWakeup;
        @NonNull
        private final Bundle extras = new Bundle();
        @Nullable
        private String action;
        private boolean repeating;
        private long timeout;
        private boolean randomShift = true;

        private AlarmBuilder(@NonNull Context context, boolean nonWakeup) {
            this.context = context;
            this.nonWakeup = nonWakeup;
        }

        @NonNull
        public AlarmBuilder setAction(@NonNull String action) {
            this.action = action;
            return this;
        }

        @NonNull
        public AlarmBuilder putExtra(@NonNull String key, @Nullable String value) {
            extras.putString(key, value);
            return this;
        }

        @NonNull
        public AlarmBuilder setRepeating(boolean repeating) {
            this.repeating = repeating;
            return this;
        }

        @NonNull
        public AlarmBuilder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        @NonNull
        public AlarmBuilder disableRandomShift() {
            this.randomShift = false;
            return this;
        }

        /**
         * Arms the alarm, replacing one with the same action and extras. A repeating alarm fires
         * every timeout ms after the first.
         */
        public void setUp() {
            final long delay = randomShift && timeout >= RANDOM_SHIFT_DIVIDER
                    ? timeout + (long) (RANDOM.nextDouble() * (timeout / RANDOM_SHIFT_DIVIDER))
                    : timeout;
            final int type = nonWakeup ? AlarmManager.ELAPSED_REALTIME : AlarmManager.ELAPSED_REALTIME_WAKEUP;
            final long triggerAt = SystemClock.elapsedRealtime() + delay;
            final PendingIntent intent = createPendingIntent(context, action, extras, PendingIntent.FLAG_UPDATE_CURRENT);
            FileLog.v(LOG_TAG, "set up %s %s in %d ms (repeating %s)", action, Utils.bundleToString(extras), delay, repeating);
            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (repeating) {
                manager.setInexactRepeating(type, triggerAt, timeout, intent);
            } else {
                manager.set(type, triggerAt, intent);
            }
        }

        /**
         * Cancels the alarm with this action and extras. Without an action it cancels every alarm
         * of the app (API 34+) or, below that, the alarm of every bus type set without extras.
         */
        public void cancel() {
            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (action != null) {
                cancel(manager, action);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                manager.cancelAll();
            } else {
                for (BusMessageType type : BusMessageType.values()) {
                    cancel(manager, type.name());
                }
            }
        }

        private void cancel(@NonNull AlarmManager manager, @NonNull String alarmAction) {
            final PendingIntent intent = createPendingIntent(context, alarmAction, extras, PendingIntent.FLAG_NO_CREATE);
            FileLog.v(LOG_TAG, "cancel %s %s (%s)", alarmAction, Utils.bundleToString(extras), intent != null ? "set" : "not set");
            if (intent != null) {
                manager.cancel(intent);
                intent.cancel();
            }
        }
    }
}
