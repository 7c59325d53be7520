/*
 * Computes the earliest time in ms at which the in-app message may be shown again, from its own
 * show history and a global timeout read from the settings plugin. The show history is the IdQueue
 * cached in inAppConfig, created with the trigger's historySize if absent, and getNextShowTime
 * prunes it as a side effect. The result is the latest of three bounds: the last show plus
 * limitPeriod, the last global show plus the global timeout, and, when the history is full, its
 * oldest entry plus limitCount.
 */
package ru.pelraro.lanrabex.logic.events;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.SettingsPlugin;
import ru.pelraro.lanrabex.inapp.cache.IdQueue;
import ru.pelraro.lanrabex.inapp.cache.InAppCachedObject;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Trigger;

public final class ShowDelayCalculator {

    private Integer limitCount;
    private Integer limitPeriod;

    public IdQueue showHistory;

    public Lazy<SettingsPlugin> inAppSettings;

    public ShowDelayCalculator(InAppCachedObject inAppConfig,
                               NotifyGcmMessage inAppInfo,
                               Lazy<SettingsPlugin> inAppSettings) {
        final Trigger trigger = inAppInfo.trigger;
        limitCount = trigger.limitCount;
        // limitCount is kept as given and may be null; limitPeriod falls back to 0.
        limitPeriod = trigger.limitPeriod == null ? 0 : trigger.limitPeriod;
        this.inAppSettings = inAppSettings;
        int historySize = trigger.historySize;
        // Reusing an existing queue keeps the history across instances; historySize applies only
        // when the queue is created.
        if (inAppConfig.ids == null) {
            inAppConfig.ids = new IdQueue(historySize);
        }
        showHistory = inAppConfig.ids;
    }

    public final long getNextShowTime() {
        final IdQueue showHistory = this.showHistory;
        final long limitCount = this.limitCount;

        Long throttlingTime = null;
        // Count-based throttling is considered only when the history is at capacity and that
        // capacity is non-zero.
        if (!showHistory.ids.isEmpty()
                && showHistory.ids.size() >= showHistory.capacity
                && showHistory.capacity != 0) {
            final long currentTime = System.currentTimeMillis();
            while (true) {
                if (!showHistory.ids.isEmpty()) {
                    // Drops front entries older than limitCount ms, oldest first, until the oldest
                    // is recent enough or the queue is empty.
                    final long elapsedTime = currentTime - showHistory.ids.peekFirst();
                    if (elapsedTime < 0) {
                        // сломались часы
                        showHistory.ids.clear();
                        break;
                    } else if (elapsedTime > limitCount) {
                        showHistory.ids.removeFirst();
                        continue;
                    }
                }
                // Example: with capacity 3, entries 1000, 2000 and 3000, limitCount 5000 and now
                // 4000, nothing is dropped and the queue stays full, so the show waits until 1000
                // + 5000 = 6000.
                if (showHistory.ids.size() == showHistory.capacity) {
                    throttlingTime = showHistory.ids.peekFirst() + limitCount;
                }
                break;
            }
        }

        // проверить глобальный тротлингтайм
        Long globalThrottlingTime = inAppSettings.get().getLastShowInApp()
                + inAppSettings.get().getInAppGlobalShowTimeout();

        final Long lastShowTime = showHistory.ids.size() == 0 ? null : showHistory.ids.getLast();
        // With an empty history the per-message bound is just limitPeriod added to 0.
        long result = (lastShowTime == null ? 0L : lastShowTime) + limitPeriod;

        result = Math.max(result, globalThrottlingTime);

        result = Math.max(throttlingTime == null ? 0L : throttlingTime, result);

        return result;
    }
}
