/*
 * Shared base for notification landing screens. Subclasses fill in the notification and landing
 * ids; the base then reports open, dismiss and close events to the notify manager over the message
 * bus. It also renders HTML text whose links report their click. The actionTaken flag decides
 * whether onDestroy reports a plain close. The back press, the close listener, link spans and
 * subclass buttons all set it. onStart posts an open event on every start, not just the first.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import ru.pelraro.lanrabex.storage.ResultCallback;
import ru.pelraro.lanrabex.ui.weak.WeakContentReceiverImpl;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Base activity for notification landing screens.
 */
public abstract class BaseLandingActivity extends AppCompatActivity implements ResultCallback {

    /**
     * Set by every handler that has already reported a user action. If it is still false at
     * onDestroy, a LANDING_CLOSED event is posted instead.
     */
    boolean actionTaken = false;

    /**
     * Passed out with data requests; it wraps this activity, so requested data comes back through
     * this activity's onResult.
     */
    final ResultCallback landingListener = new WeakContentReceiverImpl(this);

    /**
     * Filled by the subclass from the intent. Every bus message below carries these as
     * notification_id and activity_id, so a message sends null for an id that was never set.
     */
    String notificationId;
    String activityId;

    protected final void setRichText(@NonNull final TextView textView, @NonNull final String source) {
        final Spanned spanned;
        // From API 24 the compact mode with CSS colour support is used; older releases fall back
        // to the single-argument parser.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        } else {
            spanned = Html.fromHtml(source);
        }

        // replace plain links with spans that report the click before leaving
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
        // Start, end and flags are read before the old span is removed, so the reporting span
        // covers exactly the same range with the same flags.
        final URLSpan[] spans = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            final int start = strBuilder.getSpanStart(span);
            final int end = strBuilder.getSpanEnd(span);
            final int flags = strBuilder.getSpanFlags(span);
            strBuilder.setSpan(new UrlClickSpan(this, span), start, end, flags);
            strBuilder.removeSpan(span);
        }

        textView.setText(strBuilder);
        // Without LinkMovementMethod the replacement ClickableSpans would receive no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        actionTaken = true;
        final Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("activity_id", activityId);
        InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, bundle));
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Bundle bundle = new Bundle();
        bundle.putString("notification_id", notificationId);
        bundle.putString("activity_id", activityId);
        InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_OPEN_ACTION, bundle));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!actionTaken) {
            final Bundle bundle = new Bundle();
            bundle.putString("notification_id", notificationId);
            bundle.putString("activity_id", activityId);
            InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED, bundle));
        }
    }
}
