package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Sets a user property and reports the outcome to the listener.
 */
public interface UserPropertyApi
{
    interface OnResultListener
    {
        void onSuccess();

        void onFailed(Throwable throwable);
    }

    void setUserProperty(@NonNull UserProperty property, @Nullable OnResultListener listener);
}
