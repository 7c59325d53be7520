/*
 * Configures AsyncSettings with the "NOTIFY_SETTINGS" storage name, passing the API manager, the
 * context and a fixed 1000 to the base constructor.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.storage.AsyncSettings;

public class NotifySettingsImpl extends AsyncSettings
{
	private static final String STORAGE_NAME = "NOTIFY_SETTINGS";

	@Inject
	public NotifySettingsImpl(@NonNull final ApiManager apiManager, @NonNull final Context context)
	{
		super(apiManager, context, STORAGE_NAME, 1000);
	}
}
