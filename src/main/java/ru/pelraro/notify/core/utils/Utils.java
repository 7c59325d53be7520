package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public final class Utils {

    private static final String LOG_TAG = "Utils";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private Utils() {
    }

    @NonNull
    public static String stringToSHA256(@NonNull String value) {
        return digest("SHA-256", value);
    }

    @NonNull
    public static String stringToMD5(@NonNull String value) {
        return digest("MD5", value);
    }

    /**
     * Hex of the UTF-8 bytes of value.
     */
    @NonNull
    public static String getHexString(@NonNull String value) {
        return bytesToHexString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Two lower-case hex digits per byte.
     */
    @NonNull
    public static String bytesToHexString(@NonNull byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    public static int compareLong(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    @NonNull
    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }

    @NonNull
    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    /**
     * The default time zone id, e.g. "Europe/Moscow".
     */
    @NonNull
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * language_COUNTRY, e.g. "ru_RU", or the language alone when the locale has no country.
     */
    @NonNull
    public static String getLocaleUnixId(@NonNull Locale locale) {
        return TextUtils.isEmpty(locale.getCountry())
                ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    public static boolean hasSelfPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The application meta-data value under key as text, or null when it is absent.
     */
    @Nullable
    public static String getStringFromManifest(@NonNull Context context, @NonNull String key) {
        try {
            final ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            final Object value = info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            FileLog.e(LOG_TAG, "failed to read manifest meta-data", e);
            return null;
        }
    }

    /**
     * Returns color when it is set. Otherwise colorNameRes is a string resource holding the name
     * of a color resource, and that color is returned; null when the name is empty or unknown.
     */
    @Nullable
    public static Integer getResourceColor(@NonNull Context context, @Nullable Integer color, int colorNameRes) {
        if (color != null) {
            return color;
        }
        try {
            final String colorName = context.getString(colorNameRes);
            if (TextUtils.isEmpty(colorName)) {
                return null;
            }
            final int colorId = context.getResources().getIdentifier(colorName, "color", context.getPackageName());
            if (colorId == 0) {
                FileLog.e(LOG_TAG, "Color id not found for color name %s", colorName);
                return null;
            }
            return ContextCompat.getColor(context, colorId);
        } catch (Resources.NotFoundException e) {
            FileLog.e(LOG_TAG, "failed to resolve color", e);
            return null;
        }
    }

    /**
     * "install" with the first install time when the app has not been updated since, "update"
     * with the first install time when it has, and "unknown" with now when the package manager
     * cannot tell.
     */
    @NonNull
    public static InstallTime getInstallTime(@NonNull Context context, long now) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new InstallTime(info.firstInstallTime == info.lastUpdateTime ? "install" : "update",
                    info.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            FileLog.e(LOG_TAG, "failed to read install time", e);
            return new InstallTime("unknown", now);
        }
    }

    /**
     * The app's version code, or 0 when the package manager cannot tell.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FileLog.e(LOG_TAG, "failed to read app version", e);
            return 0;
        }
    }

    @NonNull
    private static String digest(@NonNull String algorithm, @NonNull String value) {
        try {
            return bytesToHexString(MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
