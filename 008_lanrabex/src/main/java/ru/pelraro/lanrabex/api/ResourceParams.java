/*
 * Fills the lanrabex application name, key, id and secret from resources through the inherited
 * getFromResources, and takes the server id from InternalFactory.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.ResourceParamsBase;

/**
 * Сборщик параметров для проекта.
 */
public final class ResourceParams extends ResourceParamsBase {

    /**
     * Идентификатор приложения.
     */
    @Nullable
    public String applicationId;

    /**
     * Секрет приложения.
     */
    @Nullable
    public String applicationSecret;

    /**
     * Package-private injected constructor, which ResourceParamsFactory calls with the context
     * from its provider.
     */
    @Inject
    ResourceParams(@NonNull final Context context) {
        super(context);
    }

    protected final void loadFromResources() {
        // Each lookup passes a string resource id followed by three strings, and the name lookup
        // is the only one that passes true as the last argument.
        name = getFromResources(R.string.lanrabex_application_name, "lanrabex", "lanrabex_application_name",
                "ru.pelraro.lanrabex.application_name", true);

        key = getFromResources(R.string.lanrabex_application_key, "lanrabex", "lanrabex_application_key",
                "ru.pelraro.lanrabex.application_key", false);

        applicationId = getFromResources(R.string.lanrabex_application_id, "lanrabex", "lanrabex_application_id",
                "ru.pelraro.lanrabex.application_id", false);

        applicationSecret = getFromResources(R.string.lanrabex_application_secret, "lanrabex",
                "lanrabex_application_secret", "ru.pelraro.lanrabex.application_secret", false);

        // Unlike the four fields above, serverId is not read through getFromResources.
        serverId = InternalFactory.getLanrabexServerId(context);
    }
}
