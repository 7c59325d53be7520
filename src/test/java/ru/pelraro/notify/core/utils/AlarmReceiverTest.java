/*
 * Tests that AlarmReceiver's builder schedules ELAPSED_REALTIME alarms through AlarmManager.
 * Handing a fired alarm's intent to a new AlarmReceiver posts a bus message whose type is the
 * intent action, carrying the extras as a Bundle. Cancelling with the same action and extras
 * removes the matching alarm. A handler on the common API bus collects each posted Bundle into a
 * queue.
 */
package ru.pelraro.notify.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void aFiredAlarmPostsItsBusMessageWithItsExtrasUntilCancelled() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final BlockingQueue<Bundle> received = new LinkedBlockingQueue<>();
        InternalFactory.getCommonApi(context).getBus().register(
                Collections.singletonList(BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS),
                msg -> received.add(MessageBusUtils.getArg(msg, Bundle.class)));
        // The action is the enum constant's name, so the receiver can turn it back into the
        // message type the handler is registered for.
        final String action = BusMessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name();
        AlarmReceiver.create(context, true).setAction(action).putExtra("notification_id", "first")
                .setTimeout(60000L).disableRandomShift().setUp();
        AlarmReceiver.create(context, true).setAction(action).putExtra("notification_id", "second")
                .setTimeout(120000L).disableRandomShift().setUp();
        final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Both alarms remain scheduled, because alarms that differ only in their extras do not
        // replace each other.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // getNextScheduledAlarm takes the earliest alarm, the 60000 ms "first" one, off the
        // shadow's list.
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm.getTriggerAtMs());
        // The shadow only records alarms, so the test delivers the saved intent of the alarm's
        // PendingIntent by hand.
        new AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());

        // Delivery runs on the bus thread, so the test waits up to 5 s. A null here fails at the
        // next line.
        final Bundle extras = received.poll(5, TimeUnit.SECONDS);
        assertEquals("first", extras.getString("notification_id"));

        // Cancelling with the same action and extras matches the "second" alarm. With "first"
        // already taken off, no alarm is left.
        AlarmReceiver.create(context, true).setAction(action).putExtra("notification_id", "second").cancel();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
