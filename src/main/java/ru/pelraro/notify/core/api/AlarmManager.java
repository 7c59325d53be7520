/*
 * Library alarm service: builders for new alarms, and cancelling all.
 */
package ru.pelraro.notify.core.api;

import ru.pelraro.notify.core.utils.AlarmReceiver;

public interface AlarmManager {
    AlarmReceiver.AlarmBuilder createBuilder();

    void cancelAll();
}
