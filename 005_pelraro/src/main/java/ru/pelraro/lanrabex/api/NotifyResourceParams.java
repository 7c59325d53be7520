/*
 * Reads the app's name, key, id and secret through getFromResources. Each lookup uses a string
 * resource id plus a group, a name and a dotted key. The server id then comes from
 * InternalFactory.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.ResourceParamsBase;

public class NotifyResourceParams extends ResourceParamsBase {

    /**
     * Both stay null until loadFromResources runs, and afterwards hold whatever getFromResources
     * returned.
     */
    @Nullable public String applicationId;
    @Nullable public String secret;

    @Inject
    NotifyResourceParams(@NonNull Context context) {
        super(context);
    }

    @Override
    public void loadFromResources() {
        // The name lookup is the only one passed true as its last argument; the other three pass
        // false.
        name = getFromResources(R.string.lanrabex_application_name, "lanrabex", "lanrabex_application_name",
                "ru.pelraro.lanrabex.application_name", true);
        key = getFromResources(R.string.lanrabex_application_key, "lanrabex", "lanrabex_application_key",
                "ru.pelraro.lanrabex.application_key", false);
        applicationId = getFromResources(R.string.lanrabex_application_id, "lanrabex", "lanrabex_application_id",
                "ru.pelraro.lanrabex.application_id", false);
        secret = getFromResources(R.string.lanrabex_application_secret, "lanrabex", "lanrabex_application_secret",
                "ru.pelraro.lanrabex.application_secret", false);
        serverId = InternalFactory.getLanrabexServerId(context);
    }
}
