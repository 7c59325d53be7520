/*
 * Shows a banner image for a push message of type BANNER. initBanner posts a show-banner request
 * on the message bus, carrying a wrapped receiver for this view and a serializer. The reply
 * arrives in onReceive, which either binds the message or hides the view. Binding loads the first
 * icon's image through the inherited setImageUrl and installs a click handler that posts an
 * icon-action message. Any failure while binding hides the view and posts a render-failed message
 * with the message id.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import messages.BannerListSerializer;

import receivers.GcmMessageReceiver;

import listeners.WeakContentReceiver;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NotifyBannerView extends NotifyImageView implements GcmMessageReceiver {

    /**
     * The wrapper, not the view itself, is what initBanner hands to the bus; this field keeps the
     * wrapper reachable for as long as the view is.
     */
    public final GcmMessageReceiver busListener = new WeakContentReceiver(this);

    public NotifyBannerView(@NonNull Context context) {
        super(context);
    }

    public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NotifyBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, String tag, ImageView imageView) {
        super(context, attrs, defStyleAttr, defStyleRes, tag, imageView);
    }

    public void initBanner() {
        // Uses the default serializer when the caller supplies none.
        initBanner(new BannerListSerializer.Default());
    }

    public void initBanner(@NonNull BannerListSerializer serializer) {
        InternalFactory.post(getContext(), MessageBusUtils.createMultipleArgs(
                BusMessageType.NOTIFY_MANAGER_BANNER_SHOW,
                busListener,
                serializer
        ));
    }

    /**
     * Rejects non-banner types and reads only the first icon, so an empty icon array throws
     * ArrayIndexOutOfBoundsException; require may also throw, and onReceive catches all of these.
     */
    public void bindMessage(@NonNull NotifyGcmMessage message) throws Exception {
        if (message.getType() != NotifyGcmMessage.MessageType.BANNER) {
            throw new IllegalArgumentException("Not support type  " + message.getType());
        }

        final NotifyGcmMessage.Notification.Icon icon = message.getBanner().getIcons()[0];
        String imageUrl = NotifyGcmMessage.require(icon.icon_url, "IconUrl");
        String messageID = message.getMessageId();

        // An empty URL hides the view, but the click handler below is still installed.
        if (TextUtils.isEmpty(imageUrl)) {
            setVisibility(GONE);
        } else {
            setImageUrl(imageUrl, messageID);
        }

        // The message id doubles as the notification id, and the activity id comes from the icon's
        // landing id.
        final String notificationID = message.getMessageId();
        final String activityID = icon.getLandingId();
        final Bundle extras = new Bundle();
        extras.putString("notification_id", notificationID);
        extras.putString("activity_id", activityID);
        // The extras bundle is captured by the lambda; binding again replaces the listener along
        // with its extras.
        setOnClickListener(v -> InternalFactory.post(
                getContext(),
                MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_ICON_ACTION, extras)
        ));
    }

    @Override
    public void onReceive(@Nullable NotifyGcmMessage message) {
        // A null message means there is no banner to show, so the view is hidden.
        if (message != null) {
            try {
                bindMessage(message);
            } catch (Throwable e) {
                FileLog.e("NotifyBannerView", e, "Filed to process notification message: %s", message);
                setVisibility(GONE);
                InternalFactory.post(getContext(), MessageBusUtils.createOneArg(
                        BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                        message.getMessageId()
                ));
            }
        } else {
            setVisibility(View.GONE);
        }
    }
}
