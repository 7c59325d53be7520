/*
 * Implements PlatformManager on top of Google Play services and Firebase Instance ID. Availability
 * and status come from the Play services status code, the advertising ID is read through
 * AdvertisingIdClient, and messaging tokens are fetched or deleted through FirebaseInstanceId. A
 * Play services failure while reading the advertising ID sets serviceError, and
 * isPlatformAvailable then reports false for the rest of this instance's life. getId returns null.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import ru.pelraro.lanrabex.service.IdException;

public class FirebasePlatformManager implements PlatformManager {
	private boolean serviceError = false;

	/**
	 * Only missing, invalid or disabled Play services count as fatal; other codes, such as an
	 * update being required, still leave the platform available.
	 */
	private static boolean isFatalPlayServicesError(int statusCode) {
		return statusCode == ConnectionResult.SERVICE_MISSING ||
			statusCode == ConnectionResult.SERVICE_INVALID ||
			statusCode == ConnectionResult.SERVICE_DISABLED;
	}

	private static int getStatusCode(@NonNull Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}

	@Nullable
	@Override
	public String getId(@NonNull Context context) {
		return null;
	}

	@Nullable
	@Override
	public String getStatus(@NonNull Context context) {
		return GoogleApiAvailability.getInstance().getErrorString(getStatusCode(context));
	}

	@Override
	public boolean isPlatformAvailable(@NonNull Context context) {
		// serviceError is never reset, so a single advertising ID failure makes this return false
		// from then on.
		return !serviceError && !isFatalPlayServicesError(getStatusCode(context));
	}

	@Nullable
	@Override
	public String getAdvertisingId(@NonNull Context context) throws IOException {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (info != null && !TextUtils.isEmpty(info.getId())) {
				// Returns null both when the ID is empty and when the user has limited ad
				// tracking.
				return info.isLimitAdTrackingEnabled() ? null : info.getId();
			}
			return null;
		} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
			// The flag is set before rethrowing so that later availability checks fail.
			serviceError = true;
			throw new IOException(e);
		}
	}

	@Nullable
	@Override
	public String getToken(@NonNull Context context, @NonNull String scope) {
		try {
			// The caller's scope is passed as the authorized entity, and FCM as the token scope.
			return FirebaseInstanceId.getInstance().getToken(scope, DEFAULT_SCOPE);
		} catch (IOException e) {
			throw new IdException(e);
		}
	}

	@Override
	public void deleteToken(@NonNull Context context) {
		try {
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (IOException e) {
			throw new IdException(e);
		}
	}

	private static final String DEFAULT_SCOPE = "FCM";
}
