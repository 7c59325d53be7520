/*
 * Models a push message payload read from JSON: @SerializedName maps wire strings such as "inapp"
 * to enum constants, and nested types describe notifications, in-app messages, banners and their
 * landings. The top-level type decides which payload member is valid. getNotification, getInapp
 * and getBanner check the type first, then require the member to be non-null, and throw
 * IllegalContentException on any mismatch. Notification.findLanding resolves landing ids, mapping
 * "dismiss" and "open_main" to shared constants before it reads a map. getPushId, getMessageId and
 * getMetadataString derive values from metadata on first call and cache them in transient fields.
 */
package ru.pelraro.lanrabex.gcm;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused, CanBeFinal")
public final class NotifyGcmMessage implements Gsonable {

    /**
     * Shared zero-length arrays returned by the getButtons methods when the JSON has no buttons,
     * so callers can loop without null checks.
     */
    public static final Notification.Action[] EMPTY_ACTIONS = new Notification.Action[0];
    public static final Notification.Button[] EMPTY_BUTTONS = new Notification.Button[0];
    /**
     * Shared instance that findLanding returns for the id "dismiss" in any letter case; every
     * caller gets this same object, so changing its fields affects them all.
     */
    public static final Notification.Landing DISMISS = new Notification.Landing();
    static {
        DISMISS.type = Notification.Landing.LandingType.DISMISS;
    }
    /**
     * Shared instance that findLanding returns for "open_main" in any letter case; its type is set
     * in the static block below, as for DISMISS.
     */
    public static final Notification.Landing OPEN_MAIN = new Notification.Landing();
    static {
        OPEN_MAIN.type = Notification.Landing.LandingType.OPEN_MAIN;
    }
    
    public enum MessageType {
        @SerializedName("ping")
        PING,

        @SerializedName("notification")
        NOTIFICATION,

        @SerializedName("fetch_content")
        FETCH_CONTENT,

        @SerializedName("inapp")
        INAPP,
        
        @SerializedName("banner")
        BANNER
    }

    public enum ApplicationState {
        @SerializedName("any")
        ANY,

        @SerializedName("background")
        BACKGROUND,

        @SerializedName("foreground")
        FOREGROUND
    }

    public enum ChannelImportance {
        @SerializedName("default")
        DEFAULT,

        @SerializedName("high")
        HIGH,

        @SerializedName("low")
        LOW
    }

    /**
     * Source for getPushId, getMessageId and getMetadataString; when it is null those getters
     * return whatever the transient fields already hold.
     */
    public JSONObject metadata;

    public Long ttl;
    public long issue_time;

    /**
     * Defaults to 0 when the payload omits it, unlike ttl, which stays null.
     */
    public long timestamp = 0L;

    /**
     * Message type
     *
     * @see MessageType
     */
    @Nullable
    public MessageType type;

    /**
     * Read only through isDeleted, where only the value 1 counts as deleted; null and every other
     * number mean not deleted.
     */
    public Integer deleted;

    @Nullable
    public Notification notification;

    @Nullable
    public InApp inapp;

    /**
     * Same encoding as deleted: 1 means true, and null or any other value means false.
     */
    public Integer send_events_immediately;
    public Integer push_status_required;
    
    @Nullable
    public Banner banner;

    public String instance_id;

    /**
     * Transient, so Gson neither reads nor writes these fields; they start null and are filled by
     * their getters on first use, and a value set here beforehand takes precedence over metadata.
     */
    public transient String pushId;
    public transient String messageId;
    public transient String metadataString;

    @NonNull
    public static <T> T require(@Nullable T value, @NonNull String parameterName) throws IllegalContentException {
        if (value != null) {
            return value;
        }
        FileLog.e("NotifyGcmMessage", parameterName + " must be set");
        throw new IllegalContentException("Alias must be set");
    }

    /**
     * Uses TextUtils.isEmpty, so both null and "" are rejected, while a string of spaces passes.
     */
    public static String requireNonEmpty(String value, String parameterName) throws IllegalContentException {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        FileLog.e("NotifyGcmMessage", parameterName + " must be set");
        throw new IllegalContentException("Alias must be set");
    }

    @Nullable
    public static Integer parseColor(String color) throws IllegalContentException {
        if (color == null) {
            return null;
        }

        // Throws only when the text lacks '#' and has length 6 or 8, e.g. "FF0000"; every other
        // string, including "red", goes on to Color.parseColor.
        if (!color.startsWith("#") && (color.length() == 6 || color.length() == 8)) {
            throw new IllegalContentException("Color must start with '#' and have valid length");
        }

        try {
            // Color.parseColor reads "#RRGGBB" as opaque, e.g. "#FF0000" becomes 0xFFFF0000, and
            // reads "#AARRGGBB" with its alpha byte. Its IllegalArgumentException is turned into
            // IllegalContentException so callers handle a single exception type.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            throw new IllegalContentException("Illegal color format");
        }
    }

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public static final class IllegalContentException extends Exception {
        @SuppressWarnings("SameParameterValue")
        public IllegalContentException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static final class Banner implements Gsonable {
        @NonNull
        public Notification.Icon[] icons;

        /**
         * Landing flow
         */
        @NonNull
        public Map<String, Notification.Landing> landings;

        @NonNull
        public Long timestamp;

        @NonNull
        public Notification.Icon[] getIcons() throws IllegalContentException {
            return NotifyGcmMessage.require(icons, "Icons");
        }

        @NonNull
        public Map<String, Notification.Landing> getLandings() throws IllegalContentException {
            return NotifyGcmMessage.require(landings, "Landings");
        }
    }

    public static final class InApp implements Gsonable {

        public enum TriggerMode {
            @SerializedName("all")
            ALL,

            @SerializedName("any")
            ANY
        }

        /**
         * Only name is required; timeout falls back to 0 when absent, and value may stay null.
         */
        public static final class TriggerEvent implements Gsonable {
            public String name;
            public Integer timeout;
            public String value;

            public String getName() throws IllegalContentException {
                return NotifyGcmMessage.require(name, "TriggerEventName");
            }

            public Integer getTimeout() throws IllegalContentException {
                return timeout == null ? 0 : timeout;
            }
            
            @Nullable
            public String getValue() throws IllegalContentException {
                return value;
            }
            
            @Override
            public String toString() {
                return "TriggerEvent{" +
                        "name='" + name + '\'' +
                        ", timeout=" + timeout +
                        ", value='" + value + '\'' +
                        '}';
            }
        }

        @NonNull
        public Integer show_count_limit;

        @NonNull
        public Integer max_track_time;

        @NonNull
        public Integer track_single_session;

        /**
         * Landing flow
         */
        @NonNull
        public Map<String, Notification.Landing> landing;

        @NonNull
        public Long timestamp;
       
        @NonNull
        public Integer min_show_timeout;
        @NonNull
        public Integer show_count_period;
        @NonNull
        public Boolean no_check_before_showing;
        
        @NonNull
        public String inapp_landing;
        
        @Nullable
        public List<TriggerEvent> trigger_events;
        @Nullable
        public TriggerMode trigger_mode;

        /**
         * Returns the raw field, so the result is null when the payload omits show_count_limit.
         */
        @Nullable
        public Integer getShowCountLimit() {
            return show_count_limit;
        }

        @NonNull
        public Map<String, Notification.Landing> getLanding() throws IllegalContentException {
            return NotifyGcmMessage.require(landing, "InAppLandingMap");
        }

        @NonNull
        public List<TriggerEvent> getTriggerEvents() {
            // Replaces a missing list with the immutable Collections.emptyList() and stores it, so
            // later calls return that same instance and any attempt to add to it throws.
            if (trigger_events == null) {
                trigger_events = Collections.emptyList();
            }
            return trigger_events;
        }

        @NonNull
        public Integer getMinShowTimeout() {
            // An absent timeout is reported as 0.
            return min_show_timeout == null ? 0 : min_show_timeout;
        }

        @Nullable
        public Integer getShowCountPeriod() {
            // Returns the raw field, which is null when the payload omits it.
            return show_count_period;
        }
        
    }

    public static final class Notification implements Gsonable {

        /**
         * The type field chooses which of activity, weblink or deeplink is meaningful, and the
         * matching getter enforces that choice.
         */
        public static final class Landing implements Gsonable {

            public enum LandingType {

                @SerializedName("activity")
                ACTIVITY,

                @SerializedName("webview")
                WEBVIEW,

                @SerializedName("deeplink")
                DEEPLINK,

                @SerializedName("weblink")
                WEBLINK,

                @SerializedName("share")
                SHARE,

                @SerializedName("dismiss")
                DISMISS,

                @SerializedName("open_main")
                OPEN_MAIN
            }

            @Nullable
            public LandingType type;

            public Activity activity;

            public Link weblink;

            public Link deeplink;

            public static final class Link implements Gsonable {
                public String url;
            }

            public static final class Activity implements Gsonable {
                /**
                 * Defaults to "DISMISS", which findLanding matches case-insensitively, so an
                 * activity with no dismiss_landing resolves to the shared DISMISS landing.
                 */
                public String dismiss_landing = LandingType.DISMISS.name();
                public Template template;
                public Action[] open_actions;
                public Action[] dismiss_actions;
                public Button[] buttons;

                @NonNull
                public Button[] getButtons() {
                    // Never returns null; a missing array becomes the shared EMPTY_BUTTONS.
                    return buttons == null ? EMPTY_BUTTONS : buttons;
                }
                
                @NonNull
                public Template getTemplate() throws IllegalContentException {
                    return NotifyGcmMessage.require(template, "Template");
                }
            }

            public static final class WebView implements Gsonable {
            }

            public static final class Share implements Gsonable {
            }

            @NonNull
            public LandingType getType() throws IllegalContentException {
                // A missing or unrecognised "type" value leaves this field null, and that surfaces
                // here as an exception.
                if (type == null) {
                    throw new IllegalContentException("Type cannot be null!");
                }
                return type;
            }

            @NonNull
            public Link getWeblink() throws IllegalContentException {
                // The type is checked before the field, so a landing of another type throws even
                // when a weblink object is present.
                if (type != LandingType.WEBLINK) {
                    throw new IllegalContentException("No link for type " + type);
                }
                return NotifyGcmMessage.require(weblink, "WebLink");
            }

            @NonNull
            public Link getDeeplink() throws IllegalContentException {
                // Same rule as getWeblink: a deeplink is only returned for type DEEPLINK.
                if (type != LandingType.DEEPLINK) {
                    throw new IllegalContentException("No link for type " + type);
                }
                return NotifyGcmMessage.require(deeplink, "Link");
            }

            @NonNull
            public Activity getActivity() throws IllegalContentException {
                // Non-null is required only for ACTIVITY landings; for any other type the field is
                // returned as is and may be null.
                if (type == LandingType.ACTIVITY) {
                    return NotifyGcmMessage.require(activity, "Activity");
                }
                return activity;
            }

            public static final class Template implements Gsonable {

                public String top_image_url;
                public String image_url;
                public String title;
                public String content;
                public String dm_image_url;
                public ColorScheme colors;
                public ColorScheme dm_colors;
            }

            public static final class ColorScheme implements Gsonable {
                public String bg;
                public String close_btn;
                public String accent;
                public String text;
                public String btn_text;
            }
        }

        public static final class Toast implements Gsonable {

            public String landing;

            public Action[] open_actions;

            public String title;
            public String content;
            public String big_content;

            public String big_image_url;
            public String icon_url;

            public String accent_color;

            public String icon_name;

            public String public_title;

            public String public_content;

            public Action[] dismiss_actions;

            public Button[] buttons;

            @Nullable
            public String getBodyText() {
                // Prefers big_content and falls back to content when big_content is null or "",
                // e.g. big_content "" with content "Hi" returns "Hi"; the result is null if both
                // are null.
                return (TextUtils.isEmpty(big_content)) ? content : big_content;
            }

            @Nullable
            public String getIconOrBigImageUrl() {
                // Prefers icon_url and falls back to big_image_url when icon_url is null or empty.
                return (TextUtils.isEmpty(icon_url)) ? big_image_url : icon_url;
            }

            @NonNull
            public Button[] getButtons() {
                // Never returns null; a missing array becomes the shared EMPTY_BUTTONS.
                return this.buttons == null ? EMPTY_BUTTONS : this.buttons;
            }
        }

        public static final class Icon implements Gsonable {

            @NonNull
            public String icon_url;
            @NonNull
            public String landingId;

            @NonNull
            public Action[] open_actions;

            @NonNull
            public String getLandingId() throws IllegalContentException {
                // Only landingId is checked here; icon_url and open_actions can still be null
                // despite their annotations.
                return NotifyGcmMessage.require(landingId, "Landing");
            }
        }

        public static final class Action implements Gsonable {

            public enum ActionType {
                @SerializedName("event")
                EVENT,

                @SerializedName("callback")
                CALLBACK
            }

            /**
             * Nullable because an absent or unknown "type" string parses to null.
             */
            @Nullable public ActionType type;
            public String name;
            public String value;

            @NonNull
            public String getName() throws IllegalContentException {
                return NotifyGcmMessage.require(name, "Name");
            }
        }

        public static final class Button implements Gsonable {
            public String text;

            public String landing;
            public Action[] actions;

            public String icon_name;
        }
        
        /**
         * Resolves a landing id in a fixed order: a null map or an empty id is rejected, then
         * "dismiss" and "open_main" in any case, then the map. This means even "dismiss" needs a
         * non-null map, and a map entry keyed "Dismiss" is never reached.
         */
        public static Landing findLanding(@NonNull String landingId, @Nullable Map<String, Landing> landings)
            throws IllegalContentException {
            if (landings == null || TextUtils.isEmpty(landingId)) {
                FileLog.e("ERROR", "%s - %s", landingId, landings);
                throw new IllegalContentException("Landing must be configured");
            }
            if (Notification.Landing.LandingType.DISMISS.name().equalsIgnoreCase(landingId)) {
                return DISMISS;
            }
            if (Notification.Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(landingId)) {
                return OPEN_MAIN;
            }
            final Notification.Landing landing = landings.get(landingId);
            if (landing != null) {
                return landing;
            }
            // Also reached when the id maps to an explicit null value in the dictionary.
            throw new IllegalContentException("Landing not found in dictionary");
        }

        /**
         * @see ChannelImportance
         */
        public ChannelImportance channel_importance = ChannelImportance.HIGH;

        @NonNull
        public Map<String, Landing> getLanding() throws IllegalContentException {
            // Landing map for this notification, the map findLanding takes as its second argument;
            // it throws when the payload has none.
            return NotifyGcmMessage.require(landing, "LandingMap");
        }

        @NonNull
        public Toast getToast() throws IllegalContentException {
            return NotifyGcmMessage.require(toast, "Toast");
        }

        public String group_id;

        public String group_name;

        public Map<String, Landing> landing;
        
        @Nullable public String channel_name;
        @Nullable public String channel_description;
        public Toast toast;
        public Long min_application_state_time;

        public String channel_id;

        /**
         * @see ApplicationState
         */
        public ApplicationState required_application_state = ApplicationState.ANY;

        public Integer use_sound, use_vibration, use_led, show_expired;
        public String led_color;
    }

    @NonNull
    public Notification getNotification() throws IllegalContentException {
        // The type is checked before the field, so a notification object sent with another message
        // type is not returned.
        if (type != MessageType.NOTIFICATION) {
            throw new IllegalContentException("No notification for type " + type);
        }
        return NotifyGcmMessage.require(notification, "Notification");
    }

    /**
     * Message type
     *
     * @return Message type
     * @see MessageType
     * @throws IllegalContentException if type is not set
     */
    @NonNull
    public MessageType getType() throws IllegalContentException {
        // A payload whose "type" is missing or matches no MessageType value leaves this field null
        // and ends here.
        if (type != null) {
            return type;
        } else {
            throw new IllegalContentException("Type cannot be null!");
        }
    }

    public boolean isDeleted() {
        // The null check must come first, because comparing a null Integer with 1 would unbox it
        // and throw NullPointerException.
        return deleted != null && deleted == 1;
    }

    @NonNull
    public InApp getInapp() throws IllegalContentException {
        // Works like getNotification but for INAPP messages.
        if (type != MessageType.INAPP) {
            throw new IllegalContentException("No inapp for type " + type);
        }
        return NotifyGcmMessage.require(inapp, "InApp");
    }

    @NonNull
    public Banner getBanner() throws IllegalContentException {
        // Works like getNotification but for BANNER messages.
        if (type != MessageType.BANNER) {
            throw new IllegalContentException("No banner for type " + type);
        }
        return NotifyGcmMessage.require(banner, "Banner");
    }

    @Nullable
    public final String getPushId() {
        // Runs only until pushId is set. When metadata is null, the result stays null and is
        // checked again on the next call.
        if (pushId == null && metadata != null) {
            try {
                // getString throws JSONException when "push_id" is missing; that case is swallowed
                // so the fallback below applies.
                final String metadataPushId = metadata.getString("push_id");
                if (!TextUtils.isEmpty(metadataPushId)) {
                    pushId = metadataPushId;
                }
            } catch (JSONException ignored) {
            }
            if (pushId == null) {
                // Without a usable push_id, the whole metadata JSON text becomes the id, so it
                // still identifies the message, only less compactly.
                pushId = metadata.toString();
            }
        }
        return pushId;
    }

    @Nullable
    public String getMessageId() {
        // For every type except INAPP and BANNER, including a null type, the message id is the
        // push id.
        if (type != MessageType.INAPP && type != MessageType.BANNER) {
            return getPushId();
        }
        if (messageId == null && metadata != null) {
            try {
                // INAPP and BANNER messages read "message_id" from metadata, and when it is
                // missing or empty they fall back to getPushId.
                final String metadataMessageId = metadata.getString("message_id");
                if (!TextUtils.isEmpty(metadataMessageId)) {
                    messageId = metadataMessageId;
                }
            } catch (JSONException ignored) {
            }
            if (messageId == null) {
                messageId = getPushId();
            }
        }
        return messageId;
    }

    @Nullable
    public String getMetadataString() {
        // Computed once; later changes to metadata are not reflected in the cached text.
        if (metadataString == null && metadata != null) {
            metadataString = metadata.toString();
        }
        return metadataString;
    }

    public boolean isSendEventsImmediately() {
        // Only the value 1 means true; null and any other number give false.
        return send_events_immediately == null ? false : send_events_immediately == 1;
    }
    
    public boolean isPushStatusRequired() {
        // Same encoding as isSendEventsImmediately.
        return push_status_required == null ? false : push_status_required == 1;
    }

    @Override
    public String toString() {
        // Prints metadata under the label "id" and leaves out the payload members.
        return "NotifyGcmMessage{" +
                "id='" + metadata +
                ", ttl=" + ttl +
                ", issue_time=" + issue_time +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }
}
