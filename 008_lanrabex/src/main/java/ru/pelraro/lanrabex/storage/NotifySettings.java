/*
 * AsyncSettings store named NOTIFY_SETTINGS, built from the API manager and context, with the
 * fixed value 1000 passed to the superclass.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.storage.AsyncSettings;

public final class NotifySettings extends AsyncSettings {

    @Inject
    NotifySettings(@NonNull ApiManager apiManager, @NonNull Context context) {
        super(apiManager, context, "NOTIFY_SETTINGS", 1000);
    }
}
