/*
 * Builds a ContentNotification from a push that carries channel, sound, LED and toast data, shows
 * it through the SDK's notification bar manager, and inspects the result with Robolectric's
 * ShadowNotificationManager. The test checks the title and text, the channel and its light
 * settings, and the two action buttons. It also checks the pending intents behind the buttons and
 * the body, whose action strings are bus message type names.
 */
package ru.pelraro.lanrabex.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.notify.NotificationComponentImpl;
import ru.pelraro.lanrabex.testing.SdkProcess;
import ru.pelraro.notify.core.ui.notifications.NotificationId;
import ru.pelraro.notify.core.utils.components.BusMessageType;

@RunWith(RobolectricTestRunner.class)
public class ContentNotificationTest {

    @Rule
    public final SdkProcess sdk = new SdkProcess();

    @Test
    public void pushIsShownWithTitleTextChannelAndActions() throws Exception {
        sdk.startApi();
        NotificationComponentImpl component = sdk.component();
        Context context = component.context.get();
        ContentNotification notification = new ContentNotification(context, component.downloadManager.get(),
                SdkProcess.message("{'type':'notification','notification':{'channel_id':'offers','channel_name':'Offers',"
                        + "'use_sound':1,'use_led':1,'led_color':'#FF0000','toast':{'title':'Sale','content':'Half price today',"
                        + "'buttons':[{'text':'Open'},{'text':'Later'}]}}}", "{'push_id':'p9'}"), false);

        component.notificationBarManager.get().show(notification);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager bar = shadowOf(manager);
        // The notification is looked up by the push id as tag and by the ordinal of
        // NotificationId.CONTENT as id, so both must match what show() used.
        Notification shown = bar.getNotification("p9", NotificationId.CONTENT.ordinal());
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("offers", shown.getChannelId());
        // The channel "offers" is created from the push's channel fields; use_led 1 must make it
        // show lights.
        assertNotNull(manager.getNotificationChannel("offers"));
        assertTrue(manager.getNotificationChannel("offers").shouldShowLights());
        // The push's "#FF0000" has no alpha, so the expected int is fully opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, manager.getNotificationChannel("offers").getLightColor());
        assertEquals(2, shown.actions.length);
        assertEquals("Later", shown.actions[1].title.toString());
        // The saved intent of the second action is what the system would deliver on tap, so it
        // must carry BUTTON_ACTION, push id p9 and index 1; -1 as default makes a missing extra
        // fail.
        Intent later = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        assertEquals(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString(), later.getAction());
        assertEquals("p9", later.getStringExtra("notification_id"));
        assertEquals(1, later.getIntExtra("button_index", -1));
        // Tapping the notification body must lead to OPEN_ACTION, separate from the button
        // actions.
        assertEquals(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION.toString(),
                shadowOf(shown.contentIntent).getSavedIntent().getAction());
    }
}
