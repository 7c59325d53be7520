/*
 * Async settings bound to the name "NOTIFY_SETTINGS" with a fixed 1000 as the last base argument,
 * built by injection from ApiManager and Context.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.storage.AsyncSettings;

public class NotifySettingsImpl extends AsyncSettings {

    @Inject
    NotifySettingsImpl(@NonNull ApiManager apiManager,
                       @NonNull Context context) {
        super(apiManager, context, "NOTIFY_SETTINGS", 1000);
    }
}
