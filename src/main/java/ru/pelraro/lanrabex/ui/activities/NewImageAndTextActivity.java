/*
 * Landing screen with an optional image, an HTML title and body, up to three action buttons and a
 * close button, colored from the message's light or dark scheme. onCreate reads notification_id
 * and activity_id from the intent. It finishes if the intent is null, the landing was already
 * closed, or either id is empty; otherwise it posts a data request and binds the views. The reply
 * reaches renderLanding through the base onReceive. renderLanding finds the landing for
 * activityId, fills the views, wires each button to post its index, and finally calls
 * applyColorScheme. Any color the scheme does not supply falls back to a resource value.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import androidx.core.content.res.ResourcesCompat;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

import torbenix.DismissClickListener;

public class NewImageAndTextActivity extends BaseLandingActivity
{
    public NotifyImageView imageView;
    public TextView titleTextView;
    public TextView richTextView;
    public FrameLayout contentFrameLayout;
    public AppCompatImageButton closeButton;
    public Button[] buttons;

    /**
     * Chooses the dark or light resource id from isDarkMode and hands it, together with
     * dynamicColor, to Utils.getResourceColor. The result may be null, and applyColorScheme skips
     * any color that is null.
     */
    public static Integer ResolveColor(@NonNull Context context, @Nullable  Integer dynamicColor, int lightThemeId, int darkThemeId, boolean isDarkMode)
    {
        if (isDarkMode)
            return Utils.getResourceColor(context, dynamicColor, darkThemeId);
        return Utils.getResourceColor(context, dynamicColor, lightThemeId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_image_and_text);
        if (Build.VERSION.SDK_INT >= 19)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // On API 28 and above, content may lay out into the display cutout area on the short
        // edges.
        if (Build.VERSION.SDK_INT >= 28)
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Each failing branch finishes the activity and leaves inited false. The return below then
        // skips view binding, and no data request has been posted, so renderLanding never runs for
        // that instance.
        boolean inited;
        Intent intent = getIntent();
        if (intent == null)
        {
            FileLog.e("BaseLandingActivity", new RuntimeException(), "Null intent is not allowed");
            finish();
            inited = false;
        }
        else
        {
            FileLog.v("BaseLandingActivity", "create with %s", Utils.bundleToString(intent.getExtras()));
            notificationId = intent.getStringExtra("notification_id");
            activityId = intent.getStringExtra("activity_id");
            // Set by markAlreadyClosed. A recreated activity whose intent carries this extra
            // finishes instead of showing the landing again.
            if (intent.getBooleanExtra("landing_already_close", false))
            {
                FileLog.e("BaseLandingActivity", "Landing %s for notification %s already closed", activityId, notificationId);
                finish();
                inited = false;
            }
            else if (!TextUtils.isEmpty(notificationId) && !TextUtils.isEmpty(activityId))
            {
                InternalFactory.post(this, MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, dataProvider));
                inited = true;
            }
            else
            {
                FileLog.e("BaseLandingActivity", new RuntimeException(), "Empty notificationId or activityId are not allowed");
                finish();
                inited = false;
            }
        }
        if (!inited)
            return;
        closeButton = findViewById(R.id.closeButton);
        imageView = findViewById(R.id.imageView);
        contentFrameLayout = findViewById(R.id.content_frame_layout);
        richTextView = findViewById(R.id.richTextView);
        // The layout has exactly three buttons; renderLanding shows at most this many, and
        // applyColorScheme colors all of them.
        int maxButtonsNumber = 3;
        buttons = new Button[maxButtonsNumber];
        buttons[0] = findViewById(R.id.button0);
        buttons[1] = findViewById(R.id.button1);
        buttons[2] = findViewById(R.id.button2);
        titleTextView = findViewById(R.id.titleTextView);
        richTextView = findViewById(R.id.richTextView);
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId))
            DebugUtils.safeThrow("BaseLandingActivity", new RuntimeException(), "Call and check result onCreateInternal before call base method ");
        // The close button is handled by DismissClickListener with this activity.
        closeButton.setOnClickListener(new DismissClickListener(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On API 23 and above, the close button background is the theme's borderless
            // selectable background.
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            closeButton.setBackgroundResource(outValue.resourceId);
        }
    }

    @Override
    public void renderLanding(@NonNull NotifyGcmMessage message) throws Throwable
    {
        NotifyGcmMessage.Notification.Landing landing;

        // NOTIFICATION messages are searched with findLanding and INAPP messages by a map lookup
        // on activityId. Any other type throws, which the base onReceive turns into finish plus a
        // render-failed event.
        switch (message.getType())
        {
            case NOTIFICATION:
            {
                NotifyGcmMessage.Notification notification = message.getNotification();
                landing = NotifyGcmMessage.Notification.findLanding(activityId, notification.getLanding());
                break;
            }

            case INAPP:
            {
                landing = message.getInapp().getLanding().get(activityId);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Not support type " + message.getType());
            }
        }
        // A missing landing only finishes the activity; no render-failed event is posted.
        if (landing == null)
        {
            FileLog.e("NewImageAndTextActivity", "No landing for message: %s", message);
            finish();
            return;
        }

        // Night mode is read from the current uiMode bits on each render, so a render after a
        // configuration change picks the matching image and color scheme.
        boolean isDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();
        NotifyGcmMessage.Notification.Landing.Template template = activity.getTemplate();

        // The dark image is used only in dark mode when dm_image_url is non-empty; otherwise
        // image_url is used, and the image view is hidden if that is empty. The message id is
        // passed to setImageUrl as the prefix.
        if (isDarkMode && !TextUtils.isEmpty(template.dm_image_url))
        {
            String image_url = template.dm_image_url;
            String prefix = message.getMessageId();

            if (!TextUtils.isEmpty(image_url))
            {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageUrl(image_url, prefix);
            }
            else
                imageView.setVisibility(View.GONE);
        }
        else
        {
            String image_url = template.image_url;
            String prefix = message.getMessageId();

            if (!TextUtils.isEmpty(image_url))
            {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageUrl(image_url, prefix);
            }
            else
                imageView.setVisibility(View.GONE);
        }

        // Font names come from string resources. An empty name keeps the default typeface; a
        // non-empty one is loaded from assets, and a load failure propagates to onReceive.
        String descCustomFontName = getString(R.string.lanrabex_custom_font_desc);
        String titleCustomFontName = getString(R.string.lanrabex_custom_font_title);
        if (!TextUtils.isEmpty(titleCustomFontName)) {
            Typeface tf  = Typeface.createFromAsset(getAssets(), titleCustomFontName);
            titleTextView.setTypeface(tf);
        }
        // The title is set only when non-empty, so an empty title leaves the layout's text; the
        // content is always set.
        if (!TextUtils.isEmpty(NotifyGcmMessage.require(template.title, "Title")))
            setHtmlText(titleTextView, NotifyGcmMessage.require(template.title, "Title"));
        setHtmlText(richTextView, NotifyGcmMessage.require(template.content,"Content"));
        if (!TextUtils.isEmpty(descCustomFontName))
        {
            Typeface tf = Typeface.createFromAsset(getAssets(), descCustomFontName);
            richTextView.setTypeface(tf);
        }

        NotifyGcmMessage.Notification.Button[] messageButtons = activity.getButtons();
        // Shows min(3, message buttons). For example, 5 message buttons show only the first 3, and
        // 1 shows only buttons[0]. The visibility of unused buttons is left as the layout sets it.
        int len = Math.min(buttons.length, messageButtons.length);
        String buttonCustomFontName = getString(R.string.lanrabex_custom_font_button);
        for (int index = 0; index < len; index++)
        {
            // A final copy of the loop index is kept for the listener, so each button posts its
            // own position.
            final int resultIndex = index;
            Button button = buttons[index];
            button.setText(NotifyGcmMessage.require(messageButtons[index].text, "Text"));
            button.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(buttonCustomFontName))
            {
                Typeface tf = Typeface.createFromAsset(getAssets(), buttonCustomFontName);
                button.setTypeface(tf);
            }

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View button)
                {
                    // Marking closed before finish stops onDestroy from posting a closed event
                    // after the button action.
                    markAlreadyClosed();
                    Bundle resultData = createLandingBundle();
                    resultData.putInt("button_index", resultIndex);
                    InternalFactory.post(NewImageAndTextActivity.this, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION, resultData));
                    finish();
                }
            });
        }
        // A null scheme is allowed; applyColorScheme then relies only on the resource fallbacks.
        NotifyGcmMessage.Notification.Landing.ColorScheme colorScheme = null;
        if (isDarkMode)
        {
            colorScheme = activity.getTemplate().dm_colors;
        }
        else
        {
            colorScheme = activity.getTemplate().colors;
        }
        applyColorScheme(colorScheme, isDarkMode);
    }

    public final void applyColorScheme(@Nullable NotifyGcmMessage.Notification.Landing.ColorScheme colorScheme, boolean isDarkMode) throws Exception
    {
        // Each scheme field goes through parseColor, or becomes null when there is no scheme, and
        // ResolveColor then picks the resource for the current mode. The accent color serves for
        // links and for button backgrounds.
        Integer linkColor = ResolveColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.accent),    R.string.lanrabex_resource_color_id, R.string.lanrabex_resource_dark_color_id, isDarkMode);
        Integer closeColor = ResolveColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.close_btn), R.string.lanrabex_resource_close_color_id, R.string.lanrabex_resource_dark_close_color_id, isDarkMode);
        Integer bgColor = ResolveColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.bg),              R.string.lanrabex_resource_bg_color_id, R.string.lanrabex_resource_dark_bg_color_id, isDarkMode);
        Integer textColor = ResolveColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.text),          R.string.lanrabex_resource_text_color_id, R.string.lanrabex_resource_dark_text_color_id, isDarkMode);
        Integer buttonColor = ResolveColor(this, colorScheme == null ? null : NotifyGcmMessage.parseColor(colorScheme.btn_text),    R.string.lanrabex_resource_button_color_id, R.string.lanrabex_resource_dark_button_color_id, isDarkMode);

        if (closeColor != null)
        {
            Drawable icDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.lanrabex_close_button, getTheme());
            // SRC_ATOP keeps the icon's shape and replaces its color with closeColor.
            icDrawable.setColorFilter(closeColor, PorterDuff.Mode.SRC_ATOP);
            closeButton.setImageDrawable(icDrawable);
        }
        if (linkColor != null)
        {
            titleTextView.setLinkTextColor(linkColor);
            richTextView.setLinkTextColor(linkColor);
        }
        if (bgColor != null)
        {
            contentFrameLayout.setBackgroundColor(bgColor);
        }
        if (textColor != null)
        {
            titleTextView.setTextColor(textColor);
            richTextView.setTextColor(textColor);
        }
        // Every button is colored, including hidden ones. The cast requires each button background
        // to be a GradientDrawable; otherwise the exception reaches onReceive, which finishes the
        // activity.
        for (int index = 0; index < buttons.length; index++)
        {
            final Button buttonTemp = buttons[index];
            if (linkColor != null)
            {
                GradientDrawable drawable = (GradientDrawable)buttonTemp.getBackground();
                drawable.setColor(linkColor);
            }
            if (buttonColor != null)
            {
                buttonTemp.setTextColor(buttonColor);
            }
        }

    }
}
