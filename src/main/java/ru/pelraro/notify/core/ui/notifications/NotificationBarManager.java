/*
 * Posts NotificationBase objects and withdraws them singly, by tag, or all at once.
 */
package ru.pelraro.notify.core.ui.notifications;

import androidx.annotation.NonNull;

public interface NotificationBarManager {
    void show(@NonNull NotificationBase notification);

    void cancel(@NonNull NotificationBase notification);

    void cancel(@NonNull String tag);

    void cancelAll();
}
