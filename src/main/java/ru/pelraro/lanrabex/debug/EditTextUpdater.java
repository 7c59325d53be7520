/*
 * Shows a fetched last user id in the debug screen's field. It then attaches the focus listener
 * that stores later edits.
 */
package ru.pelraro.lanrabex.debug;

class EditTextUpdater implements Runnable {

    final LastUserIdCallback callback;
    final String userId;

    EditTextUpdater(LastUserIdCallback callback, String userId) {
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    public void run() {
        callback.editText.setText(userId);
        callback.editText.setOnFocusChangeListener(new UserIdFocusListener(this));
    }
}
