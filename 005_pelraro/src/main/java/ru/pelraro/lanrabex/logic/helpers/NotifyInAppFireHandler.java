/*
 * Computes the earliest time an in-app message may be shown next, using its own show history and
 * the global settings. The history and its count limit live in NotifyFireHandlerData on the logic
 * data; that object is created only when none exists, using the message's show_count_limit.
 * getNearestFireTime prunes old history and returns the later of the count-limit time and the
 * minimum-spacing time.
 */
package ru.pelraro.lanrabex.logic.helpers;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public class NotifyInAppFireHandler {

    public NotifyFireHandlerData fireHandlerData;
    private Integer showCountPeriod;
    private Integer minShowTimeout;
    public Lazy<NotifyApiSettings> settingsLazy;

    public NotifyInAppFireHandler(NotifyInAppLogicData logicData,
                                  NotifyGcmMessage gcmMessage,
                                  Lazy<NotifyApiSettings> settingsLazy) {
        NotifyGcmMessage.InApp inApp = gcmMessage.inapp;
        showCountPeriod = inApp.show_count_period;
        minShowTimeout = inApp.min_show_timeout == null ? 0 : inApp.min_show_timeout;
        this.settingsLazy = settingsLazy;
        // show_count_limit is unboxed here, so the message must carry a value for it.
        int showCountLimit = inApp.show_count_limit;
        if (logicData.notifyFireHandlerData == null) {
            logicData.notifyFireHandlerData = new NotifyFireHandlerData(showCountLimit);
        }
        fireHandlerData = logicData.notifyFireHandlerData;
    }

    public long getNearestFireTime() {
        // At most limit shows fit in any period window. Timestamps older than period are pruned
        // from the front, and a limit of 0 turns the count check off.
        long period = showCountPeriod;
        NotifyFireHandlerData data = fireHandlerData;
        Long limitFireTime = null;
        if (!data.timestamps.isEmpty() && data.timestamps.size() >= data.limit && data.limit != 0) {
            long currentTime = System.currentTimeMillis();
            while (true) {
                if (!data.timestamps.isEmpty()) {
                    long elapsed = currentTime - data.timestamps.peekFirst();
                    if (elapsed < 0) {
                        // stored show time is in the future, drop the whole history
                        data.timestamps.clear();
                        break;
                    }
                    if (elapsed > period) {
                        data.timestamps.removeFirst();
                        continue;
                    }
                }
                if (data.timestamps.size() == data.limit) {
                    // Example: limit 2, period 1000, history [5000, 5600], now 5800. Nothing is
                    // pruned, the history is full, and the next show is allowed at 6000.
                    limitFireTime = data.timestamps.peekFirst() + period;
                }
                break;
            }
        }
        return Math.max(
                limitFireTime == null ? 0 : limitFireTime,
                getMinFireTimestamp());
    }

    private long getMinFireTimestamp() {
        // Takes the later of the last local show plus minShowTimeout and the last global in-app
        // show plus the global timeout. With no local history, the local side is just
        // minShowTimeout.
        long globalTS = settingsLazy.get().getLastShowInApp() + settingsLazy.get().getInAppGlobalShowTimeout();
        Long localTS = fireHandlerData.timestamps.size() == 0 ? null : fireHandlerData.timestamps.getLast();
        return Math.max((localTS == null ? 0 : localTS) + minShowTimeout, globalTS);
    }
}
