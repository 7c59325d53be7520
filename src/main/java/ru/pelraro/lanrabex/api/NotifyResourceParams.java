/*
 * Holds the Lanrabex application name, key, id, secret and server id: loadFromResources fills the
 * first four from string resources through the base class's getFromResources and takes the server
 * id from InternalFactory. The id and secret getters call the base class's load() before returning
 * their field.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.ResourceParamsBase;

public class NotifyResourceParams extends ResourceParamsBase {

    @Nullable
    public String applicationId;
    @Nullable
    public String secret;

    public NotifyResourceParams(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public String getApplicationId() {
        load();
        return applicationId;
    }

    @Nullable
    public String getSecret() {
        load();
        return secret;
    }

    @Override
    public void loadFromResources() {
        // Only the name lookup passes true as the last argument; key, id and secret pass false.
        name = getFromResources(R.string.lanrabex_application_name, "lanrabex", "lanrabex_application_name", "ru.pelraro.lanrabex.application_name", true);
        key = getFromResources(R.string.lanrabex_application_key, "lanrabex", "lanrabex_application_key", "ru.pelraro.lanrabex.application_key", false);
        applicationId = getFromResources(R.string.lanrabex_application_id, "lanrabex", "lanrabex_application_id", "ru.pelraro.lanrabex.application_id", false);
        secret = getFromResources(R.string.lanrabex_application_secret, "lanrabex", "lanrabex_application_secret", "ru.pelraro.lanrabex.application_secret", false);
        serverId = InternalFactory.getLanrabexServerId(context);
    }
}
