/*
 * Landing screen that shows an image, a title, HTML body text and up to three buttons for one
 * notification. onCreate reads both ids from the intent, finishing at once if either is missing.
 * It then asks the notify manager for the message data and binds the views. The data arrives in
 * onResult, which finds the landing for activityId, applies optional colours, and starts the image
 * download. It then fills the texts and wires the buttons. Any exception while rendering finishes
 * the screen and posts a render-failed event.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.ui.content.BitmapLoader;
import ru.pelraro.lanrabex.ui.views.ImageDownloadCallback;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;
import ru.pelraro.lanrabex.ui.views.ProgressBarWithDelay;
import ru.pelraro.lanrabex.ui.views.ShowProgressRunnable;
import ru.pelraro.lanrabex.ui.weak.WeakNotifyImageDownloadListener;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Landing activity with an image, a title, rich text and buttons.
 */
public class NewImageAndTextActivity extends BaseLandingActivity {

    /**
     * Log tag for onResult only; onCreate logs under the base class name.
     */
    private static final String TAG = "NewImageAndTextActivity";

    private AppCompatImageButton closeButton;
    private Button[] buttons;

    private TextView titleTextView;
    private TextView richTextView;

    private NotifyImageView imageView;
    private FrameLayout contentFrame;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_image_and_text);

        // A missing intent or empty id ends the screen before any data request is posted.
        final Intent intent = getIntent();
        if (intent == null) {
            FileLog.e("BaseLandingActivity", new RuntimeException(), "Null intent is not allowed");
            finish();
            return;
        }
        FileLog.v("BaseLandingActivity", "create with %s", Utils.bundleToString(intent.getExtras()));
        notificationId = intent.getStringExtra("notification_id");
        activityId = intent.getStringExtra("activity_id");
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            FileLog.e("BaseLandingActivity", new RuntimeException(),
                    "Empty notificationId or activityId are not allowed");
            finish();
            return;
        }
        // The request carries the notification id and the shared callback; the reply is handled in
        // onResult.
        InternalFactory.post(this, MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA,
                notificationId, landingListener));

        closeButton = findViewById(R.id.closeButton);
        imageView = findViewById(R.id.imageView);
        contentFrame = findViewById(R.id.content_frame_layout);
        richTextView = findViewById(R.id.richTextView);
        buttons = new Button[]{findViewById(R.id.button0), findViewById(R.id.button1), findViewById(R.id.button2)};
        titleTextView = findViewById(R.id.titleTextView);
        richTextView = findViewById(R.id.richTextView);

        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            DebugUtils.safeThrow("BaseLandingActivity", new RuntimeException(),
                    "Call and check result onCreateInternal before call base method ");
        }
        // The close listener reads the ids and the flag from this activity when clicked, so it
        // sees the values set above.
        closeButton.setOnClickListener(new CloseClickListener(this));

        // From API 23 the close button gets the theme's borderless selectable background, resolved
        // through the theme attribute into a resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            closeButton.setBackgroundResource(outValue.resourceId);
        }
    }

    @Override
    public final void onResult(@Nullable final NotifyGcmMessage gcmMessage,
                               @Nullable final BitmapLoader bitmapLoader) {
        // Data for another notification, or none at all, is treated as an error and closes the
        // screen rather than showing the wrong content.
        if ((gcmMessage == null) || !TextUtils.equals(gcmMessage.getMessageId(), notificationId)) {
            FileLog.e(TAG, "Unexpected message id: %s (expected: %s)",
                    gcmMessage == null ? null : gcmMessage.getMessageId(), notificationId);
            finish();
            return;
        }

        try {
            // The landing map comes from the message trigger and is keyed by the landing id
            // received in the intent.
            final Map<String, NotifyGcmMessage.Settings.Landing> landings =
                    NotifyGcmMessage.requireObject(gcmMessage.trigger.landings, "InAppLandingMap");
            final NotifyGcmMessage.Settings.Landing landing = landings.get(activityId);
            if (landing == null) {
                FileLog.e(TAG, "No landing for message: %s", gcmMessage);
                finish();
                return;
            }

            // For ACTIVITY landings the content must be present (checked as "Activity"); for any
            // other type it is used as is. If it is null, the next line fails and the catch block
            // handles it.
            final NotifyGcmMessage.Settings.Landing.LandingScreen landingScreen =
                    landing.type == NotifyGcmMessage.Settings.Landing.LandingType.ACTIVITY
                            ? NotifyGcmMessage.requireObject(landing.content, "Activity")
                            : landing.content;
            final NotifyGcmMessage.Settings.Landing.LandingDetails landingDetails =
                    NotifyGcmMessage.requireObject(landingScreen.details, "Template");
            // The header may be null. Every colour below then gets null as its message value and
            // depends on Utils.getResourceColor with the matching resource string id alone.
            final NotifyGcmMessage.Settings.Landing.LandingHeader header =
                    NotifyGcmMessage.requireObject(landingScreen.details, "Template").header;

            final Integer actionColor = Utils.getResourceColor(this,
                    header == null ? null : NotifyGcmMessage.parseColorOrNull(header.linkColor),
                    R.string.lanrabex_resource_color_id);
            final Integer closeButtonColorInt = Utils.getResourceColor(this,
                    header == null ? null : NotifyGcmMessage.parseColorOrNull(header.closeColor),
                    R.string.lanrabex_resource_close_color_id);
            final Integer backgroundColor = Utils.getResourceColor(this,
                    header == null ? null : NotifyGcmMessage.parseColorOrNull(header.backgroundColor),
                    R.string.lanrabex_resource_bg_color_id);
            final Integer textColorInt = Utils.getResourceColor(this,
                    header == null ? null : NotifyGcmMessage.parseColorOrNull(header.textColor),
                    R.string.lanrabex_resource_text_color_id);
            final Integer buttonColorInt = Utils.getResourceColor(this,
                    header == null ? null : NotifyGcmMessage.parseColorOrNull(header.buttonColor),
                    R.string.lanrabex_resource_button_color_id);

            // Each colour is applied only when resolved. A null leaves the layout's own styling in
            // place.
            if (closeButtonColorInt != null) {
                final Drawable cancelIcon = getResources().getDrawable(R.drawable.lanrabex_close_button);
                // SRC_ATOP tints the icon's visible pixels with the close colour while keeping its
                // shape.
                cancelIcon.setColorFilter(closeButtonColorInt, PorterDuff.Mode.SRC_ATOP);
                closeButton.setImageDrawable(cancelIcon);
            }

            if (actionColor != null) {
                titleTextView.setLinkTextColor(actionColor);
                richTextView.setLinkTextColor(actionColor);
            }

            if (backgroundColor != null) {
                contentFrame.setBackgroundColor(backgroundColor);
            }

            if (textColorInt != null) {
                titleTextView.setTextColor(textColorInt);
                richTextView.setTextColor(textColorInt);
            }

            // The image is optional. With no URL the image view is left untouched.
            if (!TextUtils.isEmpty(landingDetails.imageUrl)) {
                final String imageUrl = landingDetails.imageUrl;
                final String pushId = gcmMessage.getPushId();
                FileLog.v("NotifyImageView", "Request %s for %s", imageUrl, pushId);
                // The requested URL is stored on the view, and the callback is built with the same
                // URL. This allows a late result for an older request to be recognised.
                imageView.requestedUrl = imageUrl;
                imageView.imageContainer.setVisibility(View.GONE);
                // show the progress bar after its delay unless the image arrives first
                final ProgressBarWithDelay progressBar = imageView.progressBar;
                // pendingShow is set before the delayed runnable is posted, so the progress bar
                // appears only after its delay and only while still pending. The image callback
                // can cancel it by arriving first.
                progressBar.pendingShow = true;
                progressBar.postDelayed(new ShowProgressRunnable(progressBar), progressBar.delay);
                // The push id is passed along with the URL to the download manager; the listener
                // is wrapped before being handed over.
                NotificationFactory.get(imageView.getContext()).getNotifyDownloadManager()
                        .downloadImage(imageUrl,
                                new WeakNotifyImageDownloadListener(new ImageDownloadCallback(imageView, imageUrl)),
                                pushId);
            }

            // The title is optional, but the body content is checked with requireNonEmpty under
            // the label "Content". A failure there lands in the catch block.
            if (!TextUtils.isEmpty(landingDetails.title)) {
                setRichText(titleTextView, landingDetails.title);
            }

            setRichText(richTextView, NotifyGcmMessage.requireNonEmpty(landingDetails.content, "Content"));

            // Without button templates in the screen, the defaults from
            // NotifyGcmMessage.getTemplates() are used.
            final NotifyGcmMessage.Settings.Template[] templates = landingScreen.buttons == null ?
                    NotifyGcmMessage.getTemplates() : landingScreen.buttons;
            // Only as many buttons as both arrays allow are filled. For example, five templates
            // fill buttons 0 to 2, and two templates fill buttons 0 and 1, leaving button 2 as the
            // layout defines it.
            final int count = Math.min(buttons.length, templates.length);

            for (int i = 0; i < count; i++) {
                // A final copy of the loop index lets the click listener report which button was
                // pressed.
                final int buttonIndex = i;
                final Button button = buttons[buttonIndex];
                final NotifyGcmMessage.Settings.Template buttonInfo = templates[buttonIndex];

                // The button background is cast to GradientDrawable so the fill colour can be
                // changed; any other background type throws into the catch block.
                if (actionColor != null) {
                    ((GradientDrawable) button.getBackground()).setColor(actionColor);
                }

                button.setText(NotifyGcmMessage.requireNonEmpty(buttonInfo.text, "Text"));
                if (buttonColorInt != null) {
                    button.setTextColor(buttonColorInt);
                }

                // Buttons are made visible only here, so unfilled slots keep the layout's
                // visibility.
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Setting the flag first stops onDestroy from also posting a close event
                        // after this button action.
                        actionTaken = true;
                        final Bundle bundle = new Bundle();
                        bundle.putString("notification_id", notificationId);
                        bundle.putString("activity_id", activityId);
                        // The button index, 0 to 2, is added to the usual id bundle so the
                        // receiver knows which template was chosen.
                        bundle.putInt("button_index", buttonIndex);
                        InternalFactory.post(NewImageAndTextActivity.this,
                                MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, bundle));
                        finish();
                    }
                });
            }
        } catch (Throwable e) {
            FileLog.e(TAG, e, "Filed to process notification message: %s", gcmMessage);
            finish();
            InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, notificationId));
        }
    }
}
