/*
 * Base class for notification landing screens: it reports lifecycle events to a message bus and
 * shows content that arrives through a receiver callback. A subclass sets notificationId and
 * activityId and requests data with dataProvider. onReceive checks the message id and passes the
 * message to renderLanding. onStart posts an open event and onBackPressed posts a dismiss event.
 * onDestroy posts a closed event only if markAlreadyClosed has not run; that method records
 * closure both in landingClosed and in the intent extra "landing_already_close". setHtmlText turns
 * HTML into text whose links are handled by UrlClickSpan.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import receivers.GcmMessageReceiver;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

import listeners.WeakContentReceiver;
import torbenix.UrlClickSpan;

/**
 * @noinspection WeakerAccess
 */
public abstract class BaseLandingActivity extends AppCompatActivity implements GcmMessageReceiver
{
    public String notificationId;
    public String activityId;

    /**
     * Sent along with each data request so that the reply reaches onReceive; it wraps this
     * activity in a WeakContentReceiver.
     */
    public final GcmMessageReceiver dataProvider;

    /**
     * Once true, onDestroy skips the closed event, so a dismiss or button action is not followed
     * by a second close report.
     */
    public boolean landingClosed;

    public BaseLandingActivity()
    {
        landingClosed = false;
        dataProvider = new WeakContentReceiver(this);
    }

    public void markAlreadyClosed()
    {
        landingClosed = true;
        // If there is no intent, a new one is built so the flag can still be stored; setIntent
        // makes it the activity's intent, which the subclass checks in onCreate.
        Intent resultIntent = getIntent();
        if (resultIntent == null)
        {
            resultIntent = new Intent(getBaseContext(), BaseLandingActivity.class);
        }
        resultIntent.putExtra("landing_already_close", true);
        setIntent(resultIntent);
    }

    public void setHtmlText(@NonNull TextView messageTextView, @NonNull String html)
    {
        Spanned formattedText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            formattedText = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        }
        else
        {
            formattedText = Html.fromHtml(html);
        }

        SpannableStringBuilder modifiedSpanned = new SpannableStringBuilder(formattedText);

        // Each URLSpan is replaced by a UrlClickSpan over the same start, end and flags, so the
        // link keeps its range and style while clicks go through UrlClickSpan with this activity.
        URLSpan[] spans = modifiedSpanned.getSpans(0, formattedText.length(), URLSpan.class);

        for (URLSpan urlSpan : spans)
        {
            int start = modifiedSpanned.getSpanStart(urlSpan);
            int end = modifiedSpanned.getSpanEnd(urlSpan);
            int flags = modifiedSpanned.getSpanFlags(urlSpan);

            // replace with own span implementation
            UrlClickSpan myURLSpan = new UrlClickSpan(this, urlSpan);
            modifiedSpanned.setSpan(myURLSpan, start, end, flags);
            // Removing the original leaves only the replacement span on that range.
            modifiedSpanned.removeSpan(urlSpan);
        }
        messageTextView.setText(modifiedSpanned);

        // this will make your link clickable.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public abstract void renderLanding(@NonNull NotifyGcmMessage message) throws Throwable;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Marking closed here, before onDestroy runs, stops onDestroy from also posting a closed
        // event.
        markAlreadyClosed();
        InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, createLandingBundle()));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, createLandingBundle()));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A closed event is posted only when no back press, button press or other
        // markAlreadyClosed call came first.
        if (!landingClosed)
            InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED, createLandingBundle()));
        markAlreadyClosed();
    }

    @NonNull
    public Bundle createLandingBundle()
    {
        // Either id may be null if it was not set; the bundle is built fresh on each call.
        Bundle landingBundle = new Bundle();
        landingBundle.putString("notification_id", notificationId);
        landingBundle.putString("activity_id", activityId);
        return landingBundle;
    }

    @Override
    public void onReceive(@Nullable NotifyGcmMessage message)
    {
        // TextUtils.equals treats two nulls as equal, so a null message id passes when
        // notificationId is also null.
        if (message == null || !TextUtils.equals(message.getMessageId(), notificationId))
        {
            FileLog.e("BaseLandingActivity", "Unexpected message id: %s (expected: %s)", message == null ? null : message.getMessageId(), notificationId);
            finish();
            return;
        }

        try
        {
            // Any Throwable from the subclass render, including its own IllegalArgumentException
            // or a failed font load, finishes the activity and posts a render-failed event
            // carrying just the notificationId string.
            renderLanding(message);
        }
        catch (Throwable e)
        {
            FileLog.e("BaseLandingActivity", e, "Filed to process notification message: %s", message);
            finish();
            InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId));
        }
    }

    // Requests the landing data again after a configuration change
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The reply goes through dataProvider to onReceive, and renderLanding then reads the
        // current configuration, such as night mode, again.
        InternalFactory.post(this, MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, dataProvider));
    }
}
