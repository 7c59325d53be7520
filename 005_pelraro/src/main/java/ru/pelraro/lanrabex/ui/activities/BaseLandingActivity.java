/*
 * Base for notification landing screens that reports lifecycle events to the notification manager
 * over the internal message bus: OPEN on start, DISMISS on back, URL_CLICK for links and
 * LANDING_CLOSED on destroy, each tagged with a bundle holding notificationId and activityId. The
 * link click, back press and DismissClickListener set landingClosed and the
 * "landing_already_close" intent extra, so onDestroy posts LANDING_CLOSED only if none of them
 * ran. Incoming messages pass an id check in the public handleMessage before the subclass renders
 * them. A configuration change requests the data again.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.NotifyMessageHandler;
import ru.pelraro.lanrabex.ui.notifications.NotificationContract;
import ru.pelraro.lanrabex.ui.weak.WeakContentReceiver;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public abstract class BaseLandingActivity extends AppCompatActivity implements NotifyMessageHandler {
    @Nullable
    String notificationId;

    @Nullable
    String activityId;

    /**
     * When true, the close has already been reported, and onDestroy then skips its LANDING_CLOSED
     * message.
     */
    boolean landingClosed = false;

    /**
     * Parses buttonAction as HTML and replaces each URLSpan with a ClickableSpan over the same
     * range and flags. A tap then posts URL_CLICK with the link target and finishes the activity,
     * instead of opening the URL directly.
     */
    protected final void setHtmlText(@NonNull TextView text, @NonNull String buttonAction) {
        CharSequence cs;
        // From API 24 the two-argument fromHtml is used with CSS colors and compact mode; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cs = Html.fromHtml(buttonAction, Html.FROM_HTML_OPTION_USE_CSS_COLORS | Html.FROM_HTML_MODE_COMPACT);
        } else {
            cs = Html.fromHtml(buttonAction);
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(cs);
        // getSpans returns an array, so setting and removing spans inside the loop does not
        // disturb the iteration.
        for (final URLSpan span : strBuilder.getSpans(0, cs.length(), URLSpan.class)) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    landingClosed = true;

                    // Without an intent, a new one aimed at this class is created so the closed
                    // extra can still be recorded.
                    Intent landingIntent = getIntent();
                    if (landingIntent == null) {
                        landingIntent = new Intent(getBaseContext(), BaseLandingActivity.class);
                    }
                    landingIntent.putExtra("landing_already_close", true);
                    setIntent(landingIntent);

                    InternalFactory.post(BaseLandingActivity.this, MessageBusUtils.createMultipleArgs(
                            BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                            new Object[]{createNotificationBundle(), span.getURL()}));
                    finish();
                }
            };
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Identifies this landing in the messages posted to the notification manager.
    @NonNull
    Bundle createNotificationBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("activity_id", activityId);
        return bundle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the super call so the onDestroy that follows back does not also post
        // LANDING_CLOSED; back itself is reported as a dismissal.
        landingClosed = true;

        Intent landingIntent = getIntent();
        if (landingIntent == null) {
            landingIntent = new Intent(getBaseContext(), BaseLandingActivity.class);
        }
        landingIntent.putExtra("landing_already_close", true);
        setIntent(landingIntent);

        InternalFactory.post(this, MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                createNotificationBundle()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every start, so a landing that returns from the background reports OPEN again.
        InternalFactory.post(this, MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_MANAGER_OPEN_ACTION,
                createNotificationBundle()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The old value is saved before the flag is forced true, so the check below still knows
        // whether another path already reported the close.
        boolean wasClosed = landingClosed;
        landingClosed = true;
        Intent landingIntent = getIntent();
        if (landingIntent == null) {
            landingIntent = new Intent(getBaseContext(), BaseLandingActivity.class);
        }
        landingIntent.putExtra("landing_already_close", true);
        setIntent(landingIntent);

        if (!wasClosed) {
            InternalFactory.post(this, MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED,
                    createNotificationBundle()));
        }
    }

    /**
     * Receiver passed with REQUEST_DATA so the manager's answer comes back to this activity.
     */
    @Nullable
    final NotifyMessageHandler storage = new WeakContentReceiver(this);

    @Override
    public final void handleMessage(@Nullable NotifyGcmMessage message, @Nullable NotificationContract notificationContract) {
        // INAPP messages are matched by message id and others by push id; TextUtils.equals treats
        // two nulls as equal.
        if (message != null && TextUtils.equals(
                message.type == NotifyGcmMessage.MessageType.INAPP ? message.getMessageId() : message.getPushId(),
                notificationId)) {
            try {
                handleMessage(message);
            } catch (Throwable e) {
                FileLog.e(TAG, e, "Filed to process notification message: %s", message);
                finish();
                InternalFactory.post(BaseLandingActivity.this,
                        MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId));
            }
        } else {
            FileLog.e(TAG, "Unexpected message id: %s (expected: %s)",
                    message == null ? null : message.type == NotifyGcmMessage.MessageType.INAPP ?
                            message.getMessageId() : message.getPushId(), notificationId);
            // A null or mismatched message closes the landing without rendering anything.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks again for the message with this id after a configuration change, giving storage as
        // the receiver for the reply.
        InternalFactory.post(this, MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_MANAGER_REQUEST_DATA, new Object[]{notificationId, storage}));
    }

    /**
     * Subclasses render the message here; any Throwable is caught by the public handleMessage.
     */
    abstract void handleMessage(@NonNull NotifyGcmMessage message) throws Throwable;

    private final static String TAG = "BaseLandingActivity";
}
