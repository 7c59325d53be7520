/*
 * Binds the shared InstanceDataImpl to the "NOTIFY_CACHE" storage name and derives the
 * installation id through UnsafeInstallation instead of the base class. getId combines the context
 * with the application id from the field-injected resourceParams, so it works only after injection
 * has filled that field. The Lazy wrapper means NotifyResourceParams is first resolved on that
 * call. resetId clears the stored installation through the same helper.
 */
package ru.pelraro.lanrabex.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.NotifyResourceParams;
import ru.pelraro.notify.core.storage.InstanceDataImpl;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.UnsafeInstallation;

public class NotifyInstanceDataImpl extends InstanceDataImpl
{
	@Inject
	public Lazy<NotifyResourceParams> resourceParams;

	@Inject
	public NotifyInstanceDataImpl(@NonNull final Context context,
	                              @NonNull final Lazy<KeyValueStorage> storage)
	{
		super(context, storage, "NOTIFY_CACHE");
	}

	@Override
	public void resetId()
	{
		UnsafeInstallation.reset(getContext());
	}

	@NonNull
	@Override
	public String getId()
	{
		return UnsafeInstallation.id(getContext(), resourceParams.get().getApplicationId());
	}
}
