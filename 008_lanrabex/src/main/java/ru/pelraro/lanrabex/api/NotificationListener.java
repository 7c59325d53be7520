/*
 * Callback taking a required string, an optional string and an optional Long.
 */
package ru.pelraro.lanrabex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract interface NotificationListener
{
  public abstract void onNotification(@NonNull String paramString1, @Nullable String paramString2, @Nullable Long paramLong);
}
