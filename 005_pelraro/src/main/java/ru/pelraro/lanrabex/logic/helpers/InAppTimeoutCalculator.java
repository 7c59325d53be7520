/*
 * Computes the earliest time in epoch milliseconds at which an in-app message may be shown again,
 * as the latest of three limits: a cap on shows within a sliding period, a minimum gap after this
 * message's own last show, and a global gap after any in-app show recorded in settings. The
 * constructor reads the limits from the message's inapp payload and attaches a
 * NotifyFireHandlerData record of show timestamps to the logic data, creating it only once.
 * Calculators built later for the same logic data share that record, and getNextShowTime trims its
 * timestamp deque in place.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.utils.FileLog;

public final class InAppTimeoutCalculator {

    @NonNull
    private final Integer showCountPeriod;
    @NonNull
    private final Integer minShowTimeout;
    @NonNull
    public final NotifyFireHandlerData fireHandlerData;
    @NonNull
    public final Lazy<NotifyApiSettings> settings;

    public InAppTimeoutCalculator(@NonNull NotifyInAppLogicData logicData, @NonNull NotifyGcmMessage message, @NonNull Lazy<NotifyApiSettings> lazySettings)
            throws NotifyGcmMessage.IllegalContentException {
        if (message.type == NotifyGcmMessage.MessageType.INAPP) {
            NotifyGcmMessage.InApp inApp = message.inapp;
            if (inApp == null) {
                FileLog.e("NotifyGcmMessage", "InApp must be set");
                throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
            }
            // Must be non-null, because getNextShowTime unboxes it into an int.
            showCountPeriod = inApp.show_count_period;
            // A missing timeout becomes 0, so the last-show limit is just the time of the last
            // show.
            minShowTimeout = (inApp.min_show_timeout == null) ? 0 : inApp.min_show_timeout;
            settings = lazySettings;
            // A missing count limit means no cap, expressed as Integer.MAX_VALUE.
            int limit = inApp.show_count_limit == null ? Integer.MAX_VALUE : inApp.show_count_limit;
            // The record is created only on first use, so its timestamps survive across
            // calculators, and its limit stays the one from the first message even if a later
            // message carries a different show_count_limit.
            if (logicData.notifyFireHandlerData == null) {
                logicData.notifyFireHandlerData = new NotifyFireHandlerData(limit);
            }
            fireHandlerData = logicData.notifyFireHandlerData;
        } else {
            throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + message.type);
        }
    }

    /**
     * Any limit that is absent counts as 0, which never delays a show. Example: a count limit of
     * 5000, a last show at 3000 with a 1000 gap (4000), and a global limit of 2000 give max(5000,
     * max(4000, 2000)) = 5000.
     */
    public final long getNextShowTime() {
        NotifyFireHandlerData fireHandlerData = this.fireHandlerData;
        int period = showCountPeriod;
        Long limitByCount = getLimitByCount(fireHandlerData, period);
        Long limitByLastShow = getLimitByLastShow(minShowTimeout);
        Long limitByGlobalTimeout = getLimitByGlobalTimeout();
        long limitByLast = (limitByLastShow == null) ? 0 : limitByLastShow;
        long limitByGlobal = (limitByGlobalTimeout == null) ? 0 : limitByGlobalTimeout;
        long limitByAll = Math.max(limitByLast, limitByGlobal);
        long limitByCountValue = (limitByCount == null) ? 0 : limitByCount;
        return Math.max(limitByCountValue, limitByAll);
    }

    @Nullable
    private Long getLimitByCount(NotifyFireHandlerData fireHandlerData, int period) {
        int limit = fireHandlerData.limit;
        // The count check runs only when there are timestamps, their number has reached the limit,
        // and the limit is not 0, so a limit of 0 turns the check off.
        if ((!fireHandlerData.timestamps.isEmpty()) && fireHandlerData.timestamps.size() >= limit && limit != 0) {
            long currentTimestamp = System.currentTimeMillis();
            // The first entry is treated as the oldest show. Entries older than the period are
            // dropped one by one until the first entry falls inside it. A first entry lying in the
            // future clears the deque, and the next pass then returns null.
            while (true) {
                boolean timeInPeriod = true;
                if (!fireHandlerData.timestamps.isEmpty()) {
                    long difference = currentTimestamp - fireHandlerData.timestamps.peekFirst();
                    if (difference < 0) {
                        fireHandlerData.timestamps.clear();
                    } else {
                        timeInPeriod = difference <= period;
                    }
                }
                if (timeInPeriod) {
                    // Example: limit 3, period 60000, shows at [10000, 30000, 50000]. At time
                    // 65000 the first gap is 55000, which is within the period, so the result is
                    // 10000 + 60000 = 70000. At time 75000 the entry 10000 is dropped, two entries
                    // remain, and the result is null.
                    if (fireHandlerData.timestamps.size() == limit) {
                        return fireHandlerData.timestamps.peekFirst() + period;
                    }
                    return null;
                }
                // This mutates the shared record, so expired timestamps stay removed for later
                // calls.
                fireHandlerData.timestamps.removeFirst();
            }
        } else {
            return null;
        }
    }

    /**
     * Never actually returns null. With no recorded shows the base is 0, so the result is just
     * minShowTimeout.
     */
    @Nullable
    private Long getLimitByLastShow(@NonNull Integer minShowTimeout) {
        long lastShown = 0;
        NotifyFireHandlerData fireData = this.fireHandlerData;
        if (fireData.timestamps.size() != 0) {
            Long last = fireData.timestamps.getLast();
            lastShown = (last == null) ? 0 : last;
        }
        return lastShown + minShowTimeout;
    }

    /**
     * Adds the global in-app timeout from settings to the last time any in-app message was shown.
     */
    private long getLimitByGlobalTimeout() {
        long lastShow = settings.get().getLastShowInApp();
        long globalTimeout = settings.get().getInAppGlobalShowTimeout();
        return lastShow + globalTimeout;
    }

}
