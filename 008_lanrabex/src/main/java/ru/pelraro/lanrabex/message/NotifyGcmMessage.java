/*
 * Holds one decoded push message: the top-level fields, the display Settings with their Layout,
 * Landing and Template trees, and an optional event Trigger, all mapped from JSON wire names
 * through SerializedName. The instance getters derive push and message ids from the raw payload
 * and cache them, so the payload should be fully set before either is first called. The static
 * helpers check field values and turn bad input into ValidationException. Shared read-only
 * defaults (empty arrays and the dismiss and open-main landings) are handed out instead of being
 * built per message.
 */
package ru.pelraro.lanrabex.message;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.SerializedName;

public final class NotifyGcmMessage implements Gsonable {
    @Nullable
    public MessageType type;
    public Settings settings;
    public Integer ttlSeconds;
    /**
     * Transient, so it is not part of the object's serialized state and must be set in code after
     * decoding.
     */
    public transient String key;
    public Integer priority;
    public Long ttl;
    public long issueTime;
    /**
     * Zero means no timestamp was assigned; toString prints it as is.
     */
    public long timestamp = 0;
    public Trigger trigger;
    /**
     * Raw message body; getPushId and getMessageId read their ids from here.
     */
    public JSONObject payload;

    /**
     * Push id from payload, falls back to the whole payload text
     */
    @Nullable
    public final String getPushId() {
        // Nothing is cached while payload is null, so a later call can still resolve once payload
        // is set; a cached value is kept even if payload changes afterwards.
        if (pushIdCache == null && payload != null) {
            try {
                // getString throws JSONException when the key is missing, which skips straight to
                // the fallback below; an empty value is also treated as absent.
                final String value = payload.getString("push_id");
                if (!TextUtils.isEmpty(value)) {
                    pushIdCache = value;
                }
            } catch (JSONException ignored) {}

            // Example: for a payload {"a":1} with no push_id the id becomes the text {"a":1}, so a
            // message without an explicit id still gets a stable key.
            if (pushIdCache == null) {
                pushIdCache = payload.toString();
            }
        }

        return pushIdCache;
    }

    @Nullable
    public final String getMessageId() {
        // Same lazy pattern as getPushId: cached once resolved, and left unresolved while payload
        // is null.
        if (messageIdCache == null && payload != null) {
            try {
                final String value = payload.getString("message_id");
                if (!TextUtils.isEmpty(value)) {
                    messageIdCache = value;
                }
            } catch (JSONException ignored) {}

            // With no message_id in the payload, the message id equals the push id, which in turn
            // may be the whole payload text.
            if (messageIdCache == null) {
                messageIdCache = getPushId();
            }
        }

        return messageIdCache;
    }

    /**
     * Wrapper for a single string value, visible only within this package.
     */
    public final static class Holder implements Gsonable {
        String value;
    }

    public static final class Settings implements Gsonable {
        public String id;
        public String channel;
        public String subtitle;
        public String title;
        public String text;
        public String color;
        public Integer badge;
        public Integer sound;
        public Integer minSdk;
        public Integer maxSdk;
        /**
         * Defaults to HIGH (2) when the message gives no priority.
         */
        public int priority = Priority.HIGH;

        public Long lifetime;
        /**
         * ANY unless the message restricts display to foreground or background.
         */
        public ForegroundMode foreground = ForegroundMode.ANY;
        public Layout layout;

        /**
         * Landings by name; findLanding resolves names such as LandingScreen.defaultAction against
         * this map.
         */
        public Map<String, Landing> landings;

        /**
         * Needs a non-null map and a non-empty name even for the built-in names; otherwise it logs
         * both values and throws.
         */
        static Landing findLanding(String name, Map<String, Landing> landings) throws ValidationException {
            if (landings != null && !TextUtils.isEmpty(name)) {
                // Compared ignoring case, so "dismiss" or "Open_Main" return the shared built-in
                // landings and are never looked up in the map.
                if (Landing.LandingType.DISMISS.name().equalsIgnoreCase(name)) {
                    return NotifyGcmMessage.getDismissLanding();
                }
                if (Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(name)) {
                    return NotifyGcmMessage.getOpenMainLanding();
                }
                // Any other name must be an exact key of the map, or a ValidationException is
                // thrown.
                final Landing landing = landings.get(name);
                if (landing == null) {
                    throw new ValidationException("Landing not found in dictionary");
                }
                return landing;
            }
            FileLog.e("ERROR", "%s - %s", new Object[]{name, landings});
            throw new ValidationException("Landing must be configured");
        }

        public static final class Template implements Gsonable {
            public String id;
            public String title;
            public String text;

            public Action[] actions;
        }

        public static final class Action implements Gsonable {
            public enum ActionType {
                @SerializedName("event") EVENT,
                @SerializedName("callback") CALLBACK
            }

            public String id;
            public String title;
            @Nullable public ActionType type;
        }

        public static final class Layout implements Gsonable {
            public String name;
            public String background;
            public String foreground;
            public String sound;
            public String color;
            public String title;
            public String subtitle;
            public String text;
            public String image;
            public String icon;
            public Action[] actions;
            public Action[] secondaryActions;

            public Template[] templates;
        }

        public static final class Landing implements Gsonable {
            public enum LandingType {
                @SerializedName("activity") ACTIVITY,
                @SerializedName("webview") WEBVIEW,
                @SerializedName("deeplink") DEEPLINK,
                @SerializedName("weblink") WEBLINK,
                @SerializedName("share") SHARE,
                @SerializedName("dismiss") DISMISS,
                @SerializedName("open_main") OPEN_MAIN
            }

            @Nullable public LandingType type;
            public LandingUrl url;
            public LandingUrl fallbackUrl;
            public LandingScreen screen;

            public static final class LandingUrl implements Gsonable {
                public String url;
            }

            public static final class LandingScreen implements Gsonable {
                public Action[] backActions;
                public Action[] actions;
                public LandingDetails details;
                /**
                 * "DISMISS" here resolves through findLanding to the shared dismiss landing, so a
                 * screen without its own default closes on the default action.
                 */
                public String defaultAction = LandingType.DISMISS.name();

                public Template[] templates;
            }

            public static final class LandingDetails implements Gsonable {
                public String url;
                public String text;
                public String buttonText;
                public String footer;
                public LandingHeader header;
            }

            public static final class LandingHeader implements Gsonable {
                public String image;
                public String icon;
                public String title;
                public String subtitle;
                public String color;
            }
        }
    }

    public static final class Trigger implements Gsonable {
        /**
         * The NonNull marks on these fields are annotations only; nothing in this class checks
         * them after decoding.
         */
        @Nullable public TriggerMode mode;
        @NonNull public String name;
        @Nullable public List<TriggerEvent> events;
        @NonNull public Integer minCount;
        @NonNull public Integer maxCount;
        @NonNull public Integer version;
        @NonNull public Long timeout;
        @NonNull public Integer delay;
        @NonNull public Integer limit;
        /**
         * Landing dictionary used by this trigger, separate from the one in Settings.
         */
        @NonNull public Map<String, Settings.Landing> landings;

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
    }

    public enum MessageType {
        @SerializedName("ping") PING,
        @SerializedName("notification") NOTIFICATION,
        @SerializedName("direct") DIRECT,
        @SerializedName("fetch_content") FETCH_CONTENT,
        @SerializedName("inapp") INAPP
    }

    public enum ForegroundMode {
        @SerializedName("any") ANY,
        @SerializedName("background") BACKGROUND,
        @SerializedName("foreground") FOREGROUND
    }

    public static final class Priority {
        /**
         * Priorities are plain int constants mapped to the names "default", "high" and "low";
         * Settings.priority holds one of them.
         */
        public @SerializedName("default") static final int DEFAULT = 1;
        public @SerializedName("high") static final int HIGH = 2;
        public @SerializedName("low") static final int LOW = 3;

        private static final int[] VALUES = new int[] {
            DEFAULT,
            HIGH,
            LOW,
        };

        /**
         * Returns a copy, so callers cannot change the shared VALUES array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Shared zero-length arrays; having no elements, one instance can be handed to every caller.
     */
    private static final Settings.Action[] actions = new Settings.Action[0];
    private static final Settings.Template[] templates = new Settings.Template[0];
    private static final Settings.Landing DISMISS_LANDING = new Settings.Landing();
    private static final Settings.Landing OPEN_MAIN_LANDING;

    static {
        // The two built-in landings carry only a type and no url or screen; findLanding returns
        // these same objects for every message.
        DISMISS_LANDING.type = Settings.Landing.LandingType.DISMISS;
        OPEN_MAIN_LANDING = new Settings.Landing();
        OPEN_MAIN_LANDING.type = Settings.Landing.LandingType.OPEN_MAIN;
    }

    public static Settings.Action[] getActions() {
        return actions;
    }

    public static Settings.Template[] getTemplates() {
        return templates;
    }

    public static Settings.Landing getDismissLanding() {
        return DISMISS_LANDING;
    }

    public static Settings.Landing getOpenMainLanding() {
        return OPEN_MAIN_LANDING;
    }

    public static final class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }

    /**
     * Logs the field name and throws when the value is null; any non-null value, even an empty
     * string, passes and is returned unchanged.
     */
    static <T> T requireSet(@Nullable T value, @NonNull String fieldName) throws ValidationException {
        if (value == null) {
            FileLog.e("NotifyGcmMessage", fieldName + " must be set");
            throw new ValidationException("Alias must be set");
        }
        return value;
    }

    /**
     * Rejects both null and "" via TextUtils.isEmpty, so empty text fails here but would pass
     * requireSet.
     */
    public static String requireNonEmpty(String value, String fieldName) throws ValidationException {
        if (TextUtils.isEmpty(value)) {
            FileLog.e("NotifyGcmMessage", fieldName + " must be set");
            throw new ValidationException("Alias must be set");
        }
        return value;
    }

    /**
     * Non-generic form of requireSet that returns the value as Object.
     */
    public static Object requireObject(Object object, String fieldName) throws ValidationException {
        if (object == null) {
            FileLog.e("NotifyGcmMessage", fieldName + " must be set");
            throw new ValidationException("Alias must be set");
        }
        return object;
    }

    /**
     * A null color is allowed and gives null, so an optional color field needs no check before
     * this call.
     */
    public static Integer parseColorOrNull(String colorString) throws ValidationException {
        if (colorString == null) {
            return null;
        }
        // A string lacking '#' with length 6 or 8, such as "ff0000", is rejected before parsing;
        // all other strings go on to Color.parseColor.
        if (!colorString.startsWith("#") && (colorString.length() == 6 || colorString.length() == 8)) {
            throw new ValidationException("Color must start with '#' and have valid length");
        }
        // Example: "#ff0000" parses to an ARGB int; a malformed string makes parseColor throw
        // IllegalArgumentException, which is rethrown as ValidationException.
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException unused) {
            throw new ValidationException("Illegal color format");
        }
    }

    Holder holder;

    String alias;
    Integer flags;

    /**
     * Caches for getPushId and getMessageId; transient because they are derived from payload and
     * rebuilt on demand.
     */
    private transient String pushIdCache;
    private transient String messageIdCache;

    @Override
    public final String toString() {
        return "NotifyGcmMessage{" +
                "id='" + payload +
                ", ttl=" + ttl +
                ", issue_time=" + issueTime +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }
}
