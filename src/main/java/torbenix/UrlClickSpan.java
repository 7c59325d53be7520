/*
 * Clickable text span for landing screens that reports a link click instead of opening it. On
 * click it marks the landing closed, posts a URL-click message carrying the landing bundle and the
 * link, then finishes the activity.
 */
package torbenix;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import ru.pelraro.lanrabex.ui.activities.BaseLandingActivity;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Close landing on url click.
 */
public class UrlClickSpan extends ClickableSpan {

    /**
     * Only its URL is read; its own onClick is never called, so this span does not launch the link
     * itself.
     */
    public final URLSpan urlSpan;
    public final BaseLandingActivity activity;

    public UrlClickSpan(BaseLandingActivity activity, URLSpan urlSpan) {
        this.activity = activity;
        this.urlSpan = urlSpan;
    }

    @Override
    public void onClick(@NonNull View widget) {
        activity.markAlreadyClosed();

        // The message carries two arguments in order: the landing bundle, then the URL string.
        InternalFactory.post(activity, MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                activity.createLandingBundle(),
                urlSpan.getURL()));

        ((AppCompatActivity)activity).finish();
    }

}
