package ru.pelraro.notify.core.utils;

/**
 * The SecureRandom seeding fault this once worked around exists only on Android 4.1-4.3 (API
 * 16-18), below the SDK's minimum, so there is nothing left to apply.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
    }
}
