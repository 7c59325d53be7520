/*
 * Clickable span that replaces each plain URL link in landing text. On tap it marks the activity
 * as acted on and posts a URL click message. The message carries the ids bundle and the link's
 * URL. It then finishes the activity.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

final class UrlClickSpan extends ClickableSpan {

    final BaseLandingActivity activity;
    final URLSpan urlSpan;

    UrlClickSpan(final BaseLandingActivity activity, final URLSpan urlSpan) {
        this.activity = activity;
        this.urlSpan = urlSpan;
    }

    @Override
    public final void onClick(@NonNull final View view) {
        // The flag is set before finishing, so onDestroy does not add a close event to this click.
        activity.actionTaken = true;
        final Bundle bundle = new Bundle();
        bundle.putString("notification_id", activity.notificationId);
        bundle.putString("activity_id", activity.activityId);
        // The URL is only handed on in the message; this span opens nothing itself.
        InternalFactory.post(activity, MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION, bundle, urlSpan.getURL()));
        activity.finish();
    }
}
