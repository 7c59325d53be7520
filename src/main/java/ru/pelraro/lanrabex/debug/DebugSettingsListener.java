/*
 * Callback contract for a debug settings screen: it takes a selected item value or typed text, and
 * a ResponseListener that receives ResponseBase results.
 */
package ru.pelraro.lanrabex.debug;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.requests.response.ResponseBase;

public interface DebugSettingsListener
{
    void onItemSelected(int itemValue);

    void onValueChanged(@NonNull String inputText);

    void setResponseListener(@NonNull ResponseListener listener);

    interface ResponseListener
    {
        void onResponse(@NonNull ResponseBase<?> response);
    }
}
