/*
 * An activity that shows a notification's landing screen with an image, a title, rich text and up
 * to three buttons. onCreate reads the notification_id and activity_id extras, finishes if either
 * is missing, and otherwise posts a data request on the message bus and binds the views. The reply
 * arrives through onNotificationReceived. It checks the id, picks the landing, applies the color
 * scheme, starts an asynchronous image load and fills in the texts and buttons. A button click
 * posts a button-action bundle and closes the screen, and any error while rendering closes it and
 * posts a render-failed message. ImageViewCallback delivers the loaded bitmap through the handler
 * created in onCreate.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.Notification;
import ru.pelraro.lanrabex.storage.NotificationHandler;
import ru.pelraro.lanrabex.ui.images.ImageLoader;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Acts as the NotificationHandler for its own data request, so it renders only after a reply comes
 * in. It uses the inherited notificationId, activityId, dataListener and actionHandled fields.
 */
public class ImageAndTextActivity extends BaseLandingActivity implements NotificationHandler
{
    /**
     * Log tag shared with the nested ImageViewCallback.
     */
    private static final String TAG = "ImageAndTextActivity";
    
    private AppCompatImageButton closeButton;
    private TextView titleTextView;
    private TextView richTextView;
    private ImageView imageView;
    /**
     * Three fixed slots matched by index to the button landings; any landings beyond the third are
     * ignored.
     */
    private Button[] buttons;
    private FrameLayout contentFrameLayout;
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate. ImageViewCallback posts the bitmap assignment through it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_and_text);

        // Records whether the intent passed validation. When false, finish() has already been
        // called and view binding below is skipped, so the view fields and handler stay null.
        boolean created;
        Intent intent = getIntent();
        if (intent == null)
        {
            FileLog.e("BaseLandingActivity", new RuntimeException(), "Null intent is not allowed");
            finish();
            created = false;
        }
        else
        {
            // Logs every extra of the launching intent in readable form before validation.
            FileLog.v("BaseLandingActivity", "create with %s", Utils.bundleToString(intent.getExtras()));
            notificationId = intent.getStringExtra("notification_id");
            activityId = intent.getStringExtra("activity_id");
            // Both ids must be non-empty before the request is posted. The request carries
            // notificationId and the inherited dataListener for the reply.
            if (!TextUtils.isEmpty(notificationId) && !TextUtils.isEmpty(activityId))
            {
                InternalFactory.post(this, MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, dataListener));
                created = true;
            }
            else
            {
                FileLog.e("BaseLandingActivity", new RuntimeException(),
                        "Empty notificationId or activityId are not allowed");
                finish();
                created = false;
            }
        }
        // The early return keeps a rejected launch from touching views or creating the handler.
        if (!created) return;
        handler = new Handler();

        closeButton = (AppCompatImageButton) findViewById(R.id.closeButton);
        imageView = (ImageView) findViewById(R.id.imageView);
        contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame_layout);
        richTextView = (TextView) findViewById(R.id.richTextView);
        buttons = new Button[3];
        buttons[0] = (Button) findViewById(R.id.button0);
        buttons[1] = (Button) findViewById(R.id.button1);
        buttons[2] = (Button) findViewById(R.id.button2);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        richTextView = (TextView) findViewById(R.id.richTextView);

        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId))
        {
            DebugUtils.safeThrow("BaseLandingActivity", new RuntimeException(),
                    "Call and check result onCreateInternal before call base method ");
        }
        // The close button only finishes the activity; unlike the action buttons, it posts nothing
        // on the bus.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // On API 23 and above, the theme's borderless selectable background replaces the close
        // button's background. Older versions keep the layout's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            closeButton.setBackgroundResource(outValue.resourceId);
        }
    }

    @Override
    public final void onNotificationReceived(@Nullable final Notification notification, @Nullable ImageLoader imageLoader)
    {
        // The reply is accepted only if both arguments are non-null and the notification id equals
        // the one this screen requested; otherwise the screen just closes.
        if (notification == null || imageLoader == null || !TextUtils.equals(notification.getId(), super.notificationId))
        {
            FileLog.e(TAG, "Unexpected message id: %s (expected: %s)", notification == null ? null : notification.getId(), super.notificationId);
            finish();
            return;
        }

        // Any Throwable in this block ends in the catch below. That includes
        // IllegalContentException from the checks and ClassCastException from the map, landing or
        // GradientDrawable casts.
        try
        {
            if (notification.type != Notification.MessageType.NOTIFICATION)
            {
                throw new Notification.IllegalContentException("No notification for type " + notification.type);
            }
            Notification.Payload payload = notification.payload;
            if (payload == null)
            {
                FileLog.e("NotifyGcmMessage", "Notification must be set");
                throw new Notification.IllegalContentException("Alias must be set");
            }
            // The landings map must be present even when a built-in landing is chosen below.
            Map landings = (Map) Notification.require(payload.landings, "LandingMap");
            if (landings == null || TextUtils.isEmpty(super.activityId))
            {
                FileLog.e("ERROR", "%s - %s", super.activityId, landings);
                throw new Notification.IllegalContentException("Landing must be configured");
            }

            // Built-in landings are addressed by the name of their type
            Notification.Payload.Landing landing;
            // The comparison ignores case, so an activity_id of "dismiss" or "DISMISS" both select
            // the built-in landing without consulting the map.
            if (Notification.Payload.Landing.LandingType.DISMISS.name().equalsIgnoreCase(super.activityId))
            {
                landing = Notification.getDismissLanding();
            }
            else if (Notification.Payload.Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(super.activityId))
            {
                landing = Notification.getOpenMainLanding();
            }
            else
            {
                // Any other activity_id must be a key of the payload's landings map; a missing key
                // aborts rendering through the catch.
                landing = (Notification.Payload.Landing) landings.get(super.activityId);
                if (landing == null)
                {
                    throw new Notification.IllegalContentException("Landing not found in dictionary");
                }
            }
            if (landing == null)
            {
                FileLog.e(TAG, "No landing for message: %s", notification);
                finish();
                return;
            }

            // Only ACTIVITY landings pass their data through Notification.require. Other types use
            // landing.data unchecked; if it is null, the template read on the next line fails and
            // the catch handles it.
            Notification.Payload.Landing.ActivityData landingData = landing.type ==
                Notification.Payload.Landing.LandingType.ACTIVITY
                    ? (Notification.Payload.Landing.ActivityData) Notification.require(landing.data, "Activity")
                    : landing.data;
            Notification.Payload.Landing.Template template =
                (Notification.Payload.Landing.Template) Notification.require(landingData.template, "Template");
            final Notification.Payload.Landing.ColorScheme colorScheme =
                ((Notification.Payload.Landing.Template) Notification.require(landingData.template, "Template")).colorScheme;

            // Each color is resolved by Utils.getResourceColor from the scheme value, or from null
            // when there is no scheme, together with a string resource id. A null result leaves
            // that part with its layout color.
            Integer accentColor = Utils.getResourceColor(this, colorScheme == null ? null : Notification.getValue(colorScheme.accent), R.string.lanrabex_resource_color_id);
            Integer closeColor = Utils.getResourceColor(this, colorScheme == null ? null : Notification.getValue(colorScheme.close), R.string.lanrabex_resource_close_color_id);
            Integer backgroundColor = Utils.getResourceColor(this, colorScheme == null ? null : Notification.getValue(colorScheme.background), R.string.lanrabex_resource_bg_color_id);
            Integer textColor = Utils.getResourceColor(this, colorScheme == null ? null : Notification.getValue(colorScheme.title), R.string.lanrabex_resource_text_color_id);
            Integer buttonColor = Utils.getResourceColor(this, colorScheme == null ? null : Notification.getValue(colorScheme.controls), R.string.lanrabex_resource_button_color_id);

            if(closeColor != null)
            {
                Drawable closeIcon = getResources().getDrawable(R.drawable.lanrabex_close_button);
                // SRC_ATOP paints closeColor over only the icon's visible pixels, keeping its
                // shape and transparency.
                closeIcon.setColorFilter(closeColor, PorterDuff.Mode.SRC_ATOP);
                closeButton.setImageDrawable(closeIcon);
            }

            if(accentColor != null)
            {
                // Link color for both text views comes from the accent, while plain text color
                // comes from the scheme's title value below.
                titleTextView.setLinkTextColor(accentColor);
                richTextView.setLinkTextColor(accentColor);
            }

            if(backgroundColor != null)
            {
                contentFrameLayout.setBackgroundColor(backgroundColor);
            }

            if(textColor != null)
            {
                titleTextView.setTextColor(textColor);
                richTextView.setTextColor(textColor);
            }

            // The image load runs asynchronously and its result arrives through ImageViewCallback.
            // With an empty URL, the image view keeps whatever the layout shows.
            if(!TextUtils.isEmpty(template.imageUrl))
            {
                imageLoader.load(template.imageUrl, new ImageViewCallback(this, imageView));
            }
            // The title is shown only when non-empty, but the content is passed to showText
            // without an emptiness check.
            if (!TextUtils.isEmpty(Notification.getRequiredValue(template.titleData, "Title")))
            {
                showText(titleTextView, Notification.getRequiredValue(template.titleData, "Title"));
            }

            showText(richTextView, Notification.getRequiredValue(template.contentData, "Content"));
            Notification.Payload.Button2[] buttonLandings = landingData.buttons;
            if (buttonLandings == null)
            {
                // A landing without buttons falls back to Notification.getDefaultButtons().
                buttonLandings = Notification.getDefaultButtons();
            }
            // Example: with five landing buttons, only buttons 0 to 2 are filled. With two,
            // buttons 0 and 1 are shown and button 2 keeps its layout visibility.
            int buttonsCount = Math.min(buttons.length, buttonLandings.length);
            for (int i = 0; i < buttonsCount; i++)
            {
                final Button button = buttons[i];
                final Notification.Payload.Button2 landingButton = buttonLandings[i];
                // A final copy of the loop index is needed so the click listener can capture it.
                final int buttonIndex = i;
                // The button background is cast to GradientDrawable, so the layout must give each
                // button a shape drawable for the accent fill.
                if(accentColor != null)
                {
                    ((GradientDrawable)button.getBackground()).setColor(accentColor);
                }
                button.setText(Notification.getRequiredValue(landingButton.label, "Text"));
                if(buttonColor != null)
                {
                    button.setTextColor(buttonColor);
                }
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The inherited actionHandled flag is set before anything is posted, to
                        // mark that the user chose an action.
                        actionHandled = true;

                        // The bundle identifies the notification, the landing and the zero-based
                        // button position for the manager's action handling.
                        Bundle bundle = new Bundle();
                        bundle.putString("notification_id", notificationId);
                        bundle.putString("activity_id", activityId);
                        bundle.putInt("button_index", buttonIndex);

                        InternalFactory.post(ImageAndTextActivity.this,
                                MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, bundle));

                        // The outer instance must be named explicitly, because finish() alone
                        // would not resolve inside the anonymous listener.
                        ImageAndTextActivity.this.finish();

                    }
                });
            }
        }
        catch (Throwable e)
        {
            // Every failure closes the screen and reports the render failure for this notification
            // id.
            FileLog.e(TAG, e, "Filed to process notification message: %s", notification);
            finish();
            InternalFactory.post(this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, super.notificationId));
        }
    }

    /**
     * Static so that it holds no implicit reference to the activity. Weak references let the
     * activity and view be collected while a load is pending.
     */
    static final class ImageViewCallback implements ImageLoader.ImageLoadListener
    {
        private final WeakReference<ImageAndTextActivity> activityRef;
        private final WeakReference<ImageView> imageViewRef;

        private ImageViewCallback(@NonNull ImageAndTextActivity activity, @NonNull ImageView imageView)
        {
            activityRef = new WeakReference<>(activity);
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        public final void onImageLoaded(@Nullable final Bitmap bitmap, @Nullable final IOException exception)
        {
            // A null bitmap is dropped here before reaching the handler, so the screen stays open
            // and the image view is unchanged.
            if (bitmap == null) return;

            final ImageView imageView = imageViewRef.get();
            final ImageAndTextActivity activity = activityRef.get();
            // If the activity or view has been collected, the result is discarded.
            if (imageView == null || activity == null) return;

            // Posting through the activity's handler runs setImageBitmap on the handler's thread
            // rather than the loader's callback thread.
            activity.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A bitmap delivered together with an exception still counts as a failure: the
                    // screen closes and render-failed is posted instead of showing the image.
                    if (exception != null || bitmap == null)
                    {
                        FileLog.e(TAG, exception, "Filed to render notification: %s", activity.notificationId);
                        activity.finish();
                        InternalFactory.post(activity, MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, activity.notificationId));
                        return;
                    }
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
