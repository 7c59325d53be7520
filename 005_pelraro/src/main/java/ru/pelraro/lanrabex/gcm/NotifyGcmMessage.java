/*
 * Holds one push message as a tree of public fields and nested types, and adds helpers that derive
 * IDs, validate values and resolve landings from it. Each enum constant carries a SerializedName
 * string, such as "fetch_content" for FETCH_CONTENT. getPushId and getMessageId read the metadata
 * JSON on first call and cache the result in transient fields. The static require and parse
 * helpers log the field name and throw IllegalContentException on bad input. findLanding and
 * findLandingInMap turn a landing id from a toast, button or activity into a Landing, using either
 * a payload map or two shared static landings.
 */
package ru.pelraro.lanrabex.gcm;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.SerializedName;

public final class NotifyGcmMessage implements Gsonable {

    public static final class IllegalContentException extends Exception {
        public IllegalContentException(String message) {
            super(message);
        }
    }

    public enum MessageType {
        @SerializedName("ping") PING,
        @SerializedName("notification") NOTIFICATION,
        @SerializedName("direct") DIRECT,
        @SerializedName("fetch_content") FETCH_CONTENT,
        @SerializedName("inapp") INAPP,
    }

    /**
     * Shared zero-length arrays, handed out by getEmptyActions and getEmptyButtons, so callers get
     * one instance instead of allocating new empty arrays.
     */
    private static final Notification.Action[] EMPTY_ACTIONS = new Notification.Action[0];
    private static final Notification.Button[] EMPTY_BUTTONS = new Notification.Button[0];

    /**
     * Built once in the static block with only their type set, and returned by the landing lookups
     * whenever the id names DISMISS or OPEN_MAIN.
     */
    private static final Notification.Landing DISMISS;
    private static final Notification.Landing OPEN_MAIN;

    static {
        DISMISS = new Notification.Landing();
        DISMISS.type = Notification.Landing.LandingType.DISMISS;

        OPEN_MAIN = new Notification.Landing();
        OPEN_MAIN.type = Notification.Landing.LandingType.OPEN_MAIN;
    }

    String instance_id;
    public JSONObject metadata;
    public Long ttl;
    public long issue_time;
    public long timestamp = 0;
    @Nullable
    public MessageType type;
    public Notification notification;
    public InApp inapp;
    Direct direct;
    public Integer deleted;
    public Integer send_events_immediately;
    Integer push_status_required;

    // service fields

    public transient String payloadId;

    private transient String pushId;

    @Nullable
    public final String getPushId() {
        // The cache is filled only when metadata is non-null, so a call made before metadata is
        // set returns null and a later call computes the value again.
        if (pushId == null) {
            if (metadata != null) {
                try {
                    // JSONObject.getString throws JSONException when the key is absent, and the
                    // catch turns that into the fallback below.
                    String oldId = metadata.getString("push_id");
                    if (!TextUtils.isEmpty(oldId)) {
                        pushId = oldId;
                    }
                } catch (JSONException exception) {
                    // do nothing
                }
                // With no usable push_id, the whole metadata text becomes the id; for example
                // metadata {"a":1} gives the push id {"a":1}.
                if (pushId == null) {
                    this.pushId = metadata.toString();
                }
            }
        }
        return pushId;
    }

    private transient String messageId;

    @Nullable
    public final String getMessageId() {
        // Same caching pattern as getPushId, but with a different fallback.
        if (messageId == null) {
            if (metadata != null) {
                try {
                    String oldId = metadata.getString("message_id");
                    if (!TextUtils.isEmpty(oldId)) {
                        messageId = oldId;
                    }
                } catch (JSONException exception) {
                    // do nothing
                }
                // A missing or empty message_id falls back to getPushId, so metadata with neither
                // key yields the metadata JSON text as the message id.
                if (messageId == null) {
                    messageId = getPushId();
                }
            }
        }
        return messageId;
    }

    // validation

    static <T> T requireValue(@Nullable T value, @NonNull String name) throws IllegalContentException {
        // Only null fails here; the log line names the field, while the thrown exception carries a
        // fixed message.
        if (value == null) {
            FileLog.e("NotifyGcmMessage", name + " must be set");
            throw new IllegalContentException("Alias must be set");
        }
        return value;
    }

    /**
     * Same as requireValue but untyped, so callers must cast the returned Object.
     */
    public static Object requireNonNull(Object value, String name) throws IllegalContentException {
        if (value == null) {
            FileLog.e("NotifyGcmMessage", name + " must be set");
            throw new IllegalContentException("Alias must be set");
        }
        return value;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as missing.
     */
    public static String requireNonEmpty(String value, String name) throws IllegalContentException {
        if (TextUtils.isEmpty(value)) {
            FileLog.e("NotifyGcmMessage", name + " must be set");
            throw new IllegalContentException("Alias must be set");
        }
        return value;
    }

    @Nullable
    private static Integer parseColor(@Nullable String color) throws IllegalContentException {
        if (color == null) {
            return null;
        }
        // Strings starting with '#', and strings whose length is neither 6 nor 8, go to
        // Color.parseColor. So "#FF0000" parses and "red" is accepted as a named colour, while
        // "FF0000" (six characters, no '#') is rejected by the else branch.
        if (color.startsWith("#") || ((color.length() != 6) && (color.length() != 8))) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException exception) {
                throw new IllegalContentException("Illegal color format");
            }
        } else {
            throw new IllegalContentException("Color must start with '#' and have valid length");
        }
    }

    /**
     * Public entry point to the private parseColor; a null colour returns null rather than
     * throwing.
     */
    public static Integer parseColorValue(String color) throws IllegalContentException {
        return parseColor(color);
    }

    @Override
    public String toString() {
        // The id label prints the whole metadata JSON, not the derived push or message id.
        return "NotifyGcmMessage{" +
                "id='" + metadata +
                ", ttl=" + ttl +
                ", issue_time=" + issue_time +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }

    public static final class Direct implements Gsonable {
        String content;
    }

    public enum ApplicationState {
        @SerializedName("any") ANY,
        @SerializedName("background") BACKGROUND,
        @SerializedName("foreground") FOREGROUND,
    }

    public enum Priority {
        @SerializedName("default") DEFAULT,
        @SerializedName("high") HIGH,
        @SerializedName("low") LOW,
    }

    public static final class Notification implements Gsonable {
        /**
         * Field initialisers set ANY here and HIGH for channel_importance when the object is
         * constructed.
         */
        public ApplicationState required_application_state = ApplicationState.ANY;
        public Toast toast;
        public String channel_id;
        public String group_id;
        public String channel_name;
        public String group_name;
        public String channel_description;
        public Priority channel_importance = Priority.HIGH;
        public Integer use_sound;
        public Integer use_vibration;
        public Integer use_led;
        public String led_color;
        public Integer show_expired;
        public Long min_application_state_time;
        public Map<String, Landing> landing;

        /**
         * Both a non-null map and a non-empty id are required, even for the built-in ids, so
         * "dismiss" with a null map still throws.
         */
        public static Landing findLanding(@NonNull String landingId,
                @Nullable Map<String, Landing> landingsMap) throws IllegalContentException {
            Landing landing = null;
            if ((landingsMap != null) && !TextUtils.isEmpty(landingId)) {
                // The built-in ids match case-insensitively and are checked before the map, so a
                // map entry keyed "dismiss" or "open_main" is never returned.
                if (Landing.LandingType.DISMISS.name().equalsIgnoreCase(landingId)) {
                    landing = DISMISS;
                } else if (Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(landingId)) {
                    landing = OPEN_MAIN;
                } else {
                    // Any other id must appear in the map with exactly the same case, or the
                    // lookup fails with "not found".
                    landing = landingsMap.get(landingId);
                    if (landing == null) {
                        throw new IllegalContentException("Landing not found in dictionary");
                    }
                }
            } else {
                // The missing map or id is only logged here; the null check below then throws.
                FileLog.e("ERROR", "%s - %s", landingId, landingsMap);
            }

            if (landing == null) {
                throw new IllegalContentException("Landing must be configured");
            }
            return landing;
        }

        /**
         * Raw-Map twin of findLanding with the same rules; the cast below throws
         * ClassCastException if the map holds a value that is not a Landing.
         */
        public static Landing findLandingInMap(String landingId, Map landingsMap) throws IllegalContentException {
            Landing landing = null;
            if ((landingsMap != null) && !TextUtils.isEmpty(landingId)) {
                if (Landing.LandingType.DISMISS.name().equalsIgnoreCase(landingId)) {
                    landing = DISMISS;
                } else if (Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(landingId)) {
                    landing = OPEN_MAIN;
                } else {
                    landing = (Landing) landingsMap.get(landingId);
                    if (landing == null) {
                        throw new IllegalContentException("Landing not found in dictionary");
                    }
                }
            } else {
                FileLog.e("ERROR", "%s - %s", landingId, landingsMap);
            }

            if (landing == null) {
                throw new IllegalContentException("Landing must be configured");
            }
            return landing;
        }

        public static final class Toast implements Gsonable {
            public String landing;
            public Action[] open_actions;
            public Action[] dismiss_actions;
            public Button[] buttons;
            public String title;
            public String content;
            public String public_title;
            public String public_content;
            public String accent_color;
            public String icon_url;
            public String icon_name;
            public String big_image_url;
            public String big_content;
        }

        public static final class Action implements Gsonable {
            public enum ActionType {
                @SerializedName("event") EVENT,
                @SerializedName("callback") CALLBACK,
            }

            @Nullable
            public ActionType type;
            public String name;
            public String value;
        }

        public static final class Button implements Gsonable {
            public String icon_name;
            public String text;
            public Action[] actions;
            public String landing;
        }

        public static final class Landing implements Gsonable {
            public enum LandingType {
                @SerializedName("activity") ACTIVITY,
                @SerializedName("webview") WEBVIEW,
                @SerializedName("deeplink") DEEPLINK,
                @SerializedName("weblink") WEBLINK,
                @SerializedName("share") SHARE,
                @SerializedName("dismiss") DISMISS,
                @SerializedName("open_main") OPEN_MAIN,
            }

            @Nullable
            public LandingType type;
            public Link deeplink;
            public Link weblink;
            public Activity activity;

            public static final class WebView implements Gsonable {
            }

            public static final class Link implements Gsonable {
                public String url;
            }

            public static final class Template implements Gsonable {
                public String title;
                public String content;
                public String image_url;
                public String dm_image_url;
                public String top_image_url;
                public Landing.ColorScheme colors;
                public Landing.ColorScheme dm_colors;
            }

            public static final class ColorScheme implements Gsonable {
                public String bg;
                public String text;
                public String accent;
                public String btn_text;
                public String close_btn;
            }

            public static final class Activity implements Gsonable {
                public Action[] open_actions;
                public Action[] dismiss_actions;
                public Button[] buttons;
                /**
                 * Defaults to "DISMISS", which the landing lookups match case-insensitively to the
                 * shared DISMISS landing.
                 */
                public String dismiss_landing = LandingType.DISMISS.name();
                public Template template;
            }

            public static final class Share implements Gsonable {
            }
        }
    }

    /**
     * Returns the same shared empty array on every call; a zero-length array has no elements to
     * change.
     */
    public static Notification.Action[] getEmptyActions() {
        return NotifyGcmMessage.EMPTY_ACTIONS;
    }

    public static Notification.Button[] getEmptyButtons() {
        return NotifyGcmMessage.EMPTY_BUTTONS;
    }

    public static final class InApp implements Gsonable {

        /**
         * Selects whether all or any of trigger_events must occur.
         */
        public enum TriggerMode {
            @SerializedName("all") ALL,
            @SerializedName("any") ANY
        }

        public static final class TriggerEvent implements Gsonable {
            public String name;
            public String value;
            public Integer timeout;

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
        public Integer show_count_period;

        @NonNull
        public Integer max_track_time;

        @NonNull
        public Integer track_single_session;

        @NonNull
        public Map<String, Notification.Landing> landing;

        @NonNull
        public Integer min_show_timeout;

        @NonNull
        public String inapp_landing;

        @Nullable
        public TriggerMode trigger_mode;

        @Nullable
        public List<TriggerEvent> trigger_events;

        @NonNull
        public Long timestamp;
    }

}
