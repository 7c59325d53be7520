/*
 * Shows a landing screen for a notification or in-app message, with an image, a title, rich text,
 * up to three buttons and a colour scheme. onCreate checks the start intent extras and, if they
 * pass, posts a data request on the message bus with notificationId and contentReceiver, then
 * binds the views. handleMessage reads those bound views: it finds the landing for activityId and
 * fills the image, texts, fonts, buttons and colours, taking the dark-mode variants when the night
 * UI mode is on. A button tap marks the intent as closed, posts a button action carrying its
 * index, and finishes. The inherited notificationId, activityId and landingClosed fields are
 * shared between these steps.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.storage.download.BitmapCallback;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;
import ru.pelraro.lanrabex.ui.views.ProgressBarWithDelay;
import ru.pelraro.lanrabex.ui.weak.WeakNotifyImageDownloadListener;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NewImageAndTextActivity extends BaseLandingActivity {

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_activity_image_and_text);

        // From API 19 the status bar is made translucent, so the layout can draw beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // On API 28 and above, the window may extend into a display cutout on the short edges of
        // the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        final Intent startIntent = getIntent();
        // Records whether the intent passed every check. Each failing path calls finish() and
        // leaves this false, so the view binding below runs only for an accepted intent.
        final boolean created;
        if (startIntent == null) {
            FileLog.e("BaseLandingActivity", new RuntimeException(), "Null intent is not allowed");
            finish();
            created = false;
        } else {
            FileLog.v("BaseLandingActivity", "create with %s", Utils.bundleToString(startIntent.getExtras()));
            notificationId = startIntent.getStringExtra("notification_id");
            activityId = startIntent.getStringExtra("activity_id");
            // The button handler in handleMessage sets this flag on the activity's intent. If
            // onCreate runs again with that intent, the landing finishes instead of requesting its
            // data a second time.
            if (startIntent.getBooleanExtra("landing_already_close", false)) {
                FileLog.e("BaseLandingActivity", "Landing %s for notification %s already closed",
                        activityId, notificationId);
                finish();
                created = false;
            } else if (!TextUtils.isEmpty(notificationId) && !TextUtils.isEmpty(activityId)) {
                // request notification data for this landing
                InternalFactory.post(this,
                        MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA,
                                new Object[]{notificationId, contentReceiver}));
                // Reached only when both ids are non-empty, which is the single path that sets
                // created to true.
                created = true;
            } else {
                FileLog.e("BaseLandingActivity", new RuntimeException(),
                        "Empty notificationId or activityId are not allowed");
                finish();
                created = false;
            }
        }

        if (created) {
            closeButton = (AppCompatImageButton) findViewById(R.id.closeButton);
            imageView = (NotifyImageView) findViewById(R.id.imageView);
            contentFrame = (FrameLayout) findViewById(R.id.content_frame_layout);
            richTextView = (TextView) findViewById(R.id.richTextView);
            // There are exactly three button slots. handleMessage fills at most this many, so any
            // further buttons in the message are never shown.
            buttons = new Button[3];
            buttons[0] = (Button) findViewById(R.id.button0);
            buttons[1] = (Button) findViewById(R.id.button1);
            buttons[2] = (Button) findViewById(R.id.button2);

            titleTextView = (TextView) findViewById(R.id.titleTextView);
            richTextView = (TextView) findViewById(R.id.richTextView);

            if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
                DebugUtils.safeThrow("BaseLandingActivity", new RuntimeException(),
                        "Call and check result onCreateInternal before call base method ");
            }

            // Closing goes through the inherited onLandingCloseRequest rather than a plain
            // finish().
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onLandingCloseRequest();
                }
            });

            // On API 23 and above, the theme's borderless selectable-background attribute is
            // resolved, and its resource id becomes the close button's background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final TypedValue outValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                closeButton.setBackgroundResource(outValue.resourceId);
            }
        }
    }

    @Override
    final void handleMessage(@NonNull final NotifyGcmMessage gcmMessage) throws Throwable {
        final NotifyGcmMessage.Notification.Landing.Activity activity;
        final NotifyGcmMessage.MessageType type = gcmMessage.type;
        // A missing type is rejected before the switch, because switching on a null enum would
        // throw a NullPointerException.
        if (type == null) {
            throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
        }
        final NotifyGcmMessage.Notification.Landing landing;
        // Notification messages search the landing map with findLanding. In-app messages look up
        // activityId directly with get(). Any other type throws IllegalArgumentException.
        switch (type) {
            case NOTIFICATION:
                if (gcmMessage.notification == null) {
                    FileLog.e("NotifyGcmMessage", "Notification must be set");
                    throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
                }
                landing = NotifyGcmMessage.Notification.findLanding(activityId,
                        NotifyGcmMessage.requireValue(gcmMessage.notification.landing, "LandingMap"));
                break;
            case INAPP:
                if (gcmMessage.inapp == null) {
                    FileLog.e("NotifyGcmMessage", "InApp must be set");
                    throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
                }
                landing = NotifyGcmMessage.requireValue(gcmMessage.inapp.landing, "InAppLandingMap")
                        .get(activityId);
                break;
            default:
                throw new IllegalArgumentException("Not support type " + type);
        }
        // If no landing matches activityId, the mismatch is logged and the screen closes without
        // showing anything.
        if(landing == null) {
            FileLog.e("NewImageAndTextActivity", "No landing for message: %s", gcmMessage);
            finish();
            return;
        }
        // Masking keeps only the night bits of uiMode. For example, night-yes combined with a
        // normal UI type still compares equal to UI_MODE_NIGHT_YES.
        final boolean isDarkModeActive = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        // Only the ACTIVITY landing type passes activity through requireValue. Other types take
        // landing.activity as it is.
        if (landing.type == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
            activity = NotifyGcmMessage.requireValue(landing.activity, "Activity");
        } else {
            activity = landing.activity;
        }

        final NotifyGcmMessage.Notification.Landing.Template template =
                NotifyGcmMessage.requireValue(activity.template, "Template");
        // The tag is the in-app id for INAPP messages and the notification id otherwise. It goes
        // with the image URL to the download manager.
        final String tag = gcmMessage.type == NotifyGcmMessage.MessageType.INAPP
                ? gcmMessage.getInAppId()
                : gcmMessage.getNotificationId();
        // The dark image is used only when dark mode is on and dm_image_url is non-empty.
        // Otherwise image_url is used, and if that is empty requestImage hides the image view.
        if (isDarkModeActive && !TextUtils.isEmpty(template.dm_image_url)) {
            requestImage(template.dm_image_url, tag);
        } else {
            requestImage(template.image_url, tag);
        }

        // An empty font name keeps the layout's typeface. A non-empty name is loaded as an asset
        // file.
        final String titleFontName = getString(R.string.lanrabex_custom_font_title);
        if (!TextUtils.isEmpty(titleFontName)) {
            Typeface font = Typeface.createFromAsset(this.getAssets(), titleFontName);
            titleTextView.setTypeface(font);
        }

        // The title is optional, and an empty title leaves the title view as laid out. The content
        // always goes through requireNonEmpty.
        if (!TextUtils.isEmpty(template.title)) {
            setHtmlText(titleTextView, NotifyGcmMessage.requireNonEmpty(template.title, "Title"));
        }
        setHtmlText(richTextView, NotifyGcmMessage.requireNonEmpty(template.content, "Content"));

        final String descriptionFontName = getString(R.string.lanrabex_custom_font_desc);
        if (!TextUtils.isEmpty(descriptionFontName)) {
            Typeface font = Typeface.createFromAsset(this.getAssets(), descriptionFontName);
            richTextView.setTypeface(font);
        }

        // A null button array is replaced by getEmptyButtons(). The count is the smaller of 3 and
        // the model length: five buttons show three, and one button fills only button0, leaving
        // the others as laid out.
        NotifyGcmMessage.Notification.Button[] btns = activity.buttons;
        if (btns == null) {
            btns = NotifyGcmMessage.getEmptyButtons();
        }
        final int count = Math.min(buttons.length, btns.length);

        final String buttonsFontName = getString(R.string.lanrabex_custom_font_button);

        for (int i = 0; i < count; i++) {
            // The index is copied into a final local so the click listener captures its own
            // button's value.
            final int buttonId = i;
            final Button button = buttons[buttonId];
            final NotifyGcmMessage.Notification.Button buttonModel = btns[buttonId];
            button.setText(NotifyGcmMessage.requireNonEmpty(buttonModel.text, "Text"));
            button.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(buttonsFontName)) {
                Typeface font = Typeface.createFromAsset(this.getAssets(), buttonsFontName);
                button.setTypeface(font);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    landingClosed = true;

                    // The current intent is tagged landing_already_close, or a new intent for
                    // BaseLandingActivity is created if there is none. onCreate then finishes
                    // rather than re-requesting the data.
                    Intent intent = getIntent();
                    if (intent == null) {
                        intent = new Intent(getBaseContext(), BaseLandingActivity.class);
                    }
                    intent.putExtra("landing_already_close", true);
                    setIntent(intent);
                    // request for button action
                    final Bundle data = new Bundle();
                    // The bus receives both ids plus the zero-based index of the tapped button,
                    // matching its position in activity.buttons.
                    data.putString("notification_id", notificationId);
                    data.putString("activity_id", activityId);
                    data.putInt("button_index", buttonId);

                    InternalFactory.post(NewImageAndTextActivity.this,
                            MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, data));
                    finish();
                }
            });
        }

        // apply colors
        if (isDarkModeActive) {
            // Dark mode takes dm_colors and light mode takes colors. Either may be null, which
            // applyColorScheme accepts.
            applyColorScheme(NotifyGcmMessage.requireValue(activity.template, "Template").dm_colors, isDarkModeActive);
        } else {
            applyColorScheme(NotifyGcmMessage.requireValue(activity.template, "Template").colors, isDarkModeActive);
        }
    }

    private void requestImage(@Nullable final String url, @Nullable final String tag) {
        // An empty URL hides the whole image view and skips the download.
        if (TextUtils.isEmpty(url)) {
            imageView.setVisibility(View.GONE);
            return;
        }
        final NotifyImageView view = imageView;
        FileLog.v("NotifyImageView", "Request %s for %s", url, tag);
        // The URL is stored on the view before the download starts, and the inner image stays
        // hidden until a result arrives.
        view.imageUrl = url;
        view.image.setVisibility(View.GONE);
        final ProgressBarWithDelay progressBar = view.progressBar;
        // The progress bar is shown only if showRequested is still true 3000 ms later, so a fast
        // load never flashes a spinner.
        progressBar.showRequested = true;
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar.showRequested) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 3000L);
        // The callback is wrapped so the result is delivered on the main looper. It passes the URL
        // it requested to view.onImageLoaded together with the bitmap.
        NotificationFactory.get(view.getContext()).getNotifyDownloadManager()
                .downloadImage(url, new WeakNotifyImageDownloadListener(new BitmapCallback() {
                    @Override
                    public void onLoaded(@Nullable final Bitmap bitmap) {
                        view.onImageLoaded(url, bitmap);
                    }
                }), tag);
    }

    /**
     * Parses each colour from the message, or uses null when there is no scheme. Each value then
     * goes to Utils.getResourceColor with a light or dark resource string id. A null result leaves
     * that part of the UI unchanged.
     */
    private void applyColorScheme(@Nullable final NotifyGcmMessage.Notification.Landing.ColorScheme colors,
                                  final boolean isDarkModeActive) throws Exception {
        final Integer themeAccent = (colors == null) ? null : NotifyGcmMessage.parseColorValue(colors.accent);
        final Integer closeButton = (colors == null) ? null : NotifyGcmMessage.parseColorValue(colors.close_btn);
        final Integer themeBackground = (colors == null) ? null : NotifyGcmMessage.parseColorValue(colors.bg);
        final Integer text = (colors == null) ? null : NotifyGcmMessage.parseColorValue(colors.text);
        final Integer buttonTxt = (colors == null) ? null : NotifyGcmMessage.parseColorValue(colors.btn_text);

        final Integer color = isDarkModeActive
                ? Utils.getResourceColor(this, themeAccent, R.string.lanrabex_resource_dark_color_id)
                : Utils.getResourceColor(this, themeAccent, R.string.lanrabex_resource_color_id);

        final Integer closeColor = isDarkModeActive
                ? Utils.getResourceColor(this, closeButton, R.string.lanrabex_resource_dark_close_color_id)
                : Utils.getResourceColor(this, closeButton, R.string.lanrabex_resource_close_color_id);

        final Integer bgColor =isDarkModeActive
                ? Utils.getResourceColor(this, themeBackground, R.string.lanrabex_resource_dark_bg_color_id)
                : Utils.getResourceColor(this, themeBackground, R.string.lanrabex_resource_bg_color_id);

        final Integer textColor = isDarkModeActive
                ? Utils.getResourceColor(this, text, R.string.lanrabex_resource_dark_text_color_id)
                : Utils.getResourceColor(this, text, R.string.lanrabex_resource_text_color_id);

        final Integer buttonTextColor = isDarkModeActive
                ? Utils.getResourceColor(this, buttonTxt, R.string.lanrabex_resource_dark_button_color_id)
                : Utils.getResourceColor(this, buttonTxt, R.string.lanrabex_resource_button_color_id);

        // A fresh close drawable is tinted with SRC_ATOP, which keeps its alpha shape and replaces
        // its colour.
        if (closeColor != null) {
            final Drawable drawable = getResources().getDrawable(R.drawable.lanrabex_close_button);
            drawable.setColorFilter(closeColor, PorterDuff.Mode.SRC_ATOP);
            this.closeButton.setImageDrawable(drawable);
        }

        // The accent colour serves both as the link colour for the title and content and as the
        // button fill below.
        if (color != null) {
            titleTextView.setLinkTextColor(color);
            richTextView.setLinkTextColor(color);
        }

        if (bgColor != null) {
            contentFrame.setBackgroundColor(bgColor);
        }

        if (textColor != null) {
            titleTextView.setTextColor(textColor);
            richTextView.setTextColor(textColor);
        }

        // This covers all three buttons, including hidden ones, so a button shown later already
        // carries the scheme. Each background is cast to GradientDrawable to set its fill.
        for (Button button: buttons) {
            if (color != null) {
                ((GradientDrawable) button.getBackground()).setColor(color);
            }
            if (buttonTextColor != null) {
                button.setTextColor(buttonTextColor);
            }
        }
    }

    /**
     * The view fields are set only on onCreate's accepted path, and handleMessage and
     * applyColorScheme read them without null checks.
     */
    private AppCompatImageButton closeButton;
    private NotifyImageView imageView;
    private FrameLayout contentFrame;
    private TextView richTextView;
    private Button[] buttons;

    private TextView titleTextView;
}
