/*
 * Stores the user id typed into the debug screen's field through NotificationApi.setUserId. It
 * reaches the activity and the EditText through the updater's callback.
 */
package ru.pelraro.lanrabex.debug;

import android.view.View;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

class UserIdFocusListener implements View.OnFocusChangeListener {

    final EditTextUpdater updater;

    UserIdFocusListener(EditTextUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // the edited user id is stored once the field loses focus
        if (!hasFocus) {
            NotificationApi notification = NotificationFactory.get(updater.callback.activity);
            // A null Editable becomes a null user id, and an empty field sends an empty string.
            String lastUserId = updater.callback.editText.getText() == null
                ? null : updater.callback.editText.getText().toString();
            notification.setUserId(lastUserId, false);
        }
    }
}
