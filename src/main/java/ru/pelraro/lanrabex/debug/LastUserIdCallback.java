/*
 * Receives the last user id from NotificationApi and posts an EditTextUpdater to the activity's
 * main-looper handler. The field is therefore changed on the main thread whichever thread delivers
 * the result. The timestamp argument is not used.
 */
package ru.pelraro.lanrabex.debug;

import android.widget.EditText;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.api.NotificationApi;

class LastUserIdCallback implements NotificationApi.LastUserIdListener {

    final NotifyDebugActivity activity;
    final EditText editText;

    LastUserIdCallback(NotifyDebugActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onReceived(@Nullable String lastUserId, @Nullable Long lastUserTime) {
        activity.uiHandler.post(new EditTextUpdater(this, lastUserId));
    }
}
