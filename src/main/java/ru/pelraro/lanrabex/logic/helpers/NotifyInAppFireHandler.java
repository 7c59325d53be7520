/*
 * Enforces the show limits of one in-app: a maximum number of shows within a time window, a
 * minimum gap after its own last show, and a global timeout taken from the settings. onFire
 * records a show timestamp in fireData and marks the global last show. getNearestFireTime prunes
 * timestamps older than the window and returns the earliest time the next show is allowed. A
 * missing count limit becomes Integer.MAX_VALUE.
 */
package ru.pelraro.lanrabex.logic.helpers;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.utils.FileLog;

public class NotifyInAppFireHandler {
    private static final String TAG = "NotifyInAppFireHandler";

    /**
     * Both are unboxed in getNearestFireTime, so a null here throws there.
     */
    public final Integer timeWindow;
    public final Integer minInterval;
    public final NotifyFireHandlerData fireData;
    public final Lazy<NotifyApiSettings> apiSettings;

    public NotifyInAppFireHandler(NotifyInAppLogicData data, NotifyGcmMessage message, Lazy<NotifyApiSettings> apiSettings)
            throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage.InApp inapp = message.getInapp();
        timeWindow = inapp.getShowCountPeriod();
        minInterval = inapp.getMinShowTimeout();
        this.apiSettings = apiSettings;
        final int limit = inapp.getShowCountLimit() == null
                ? Integer.MAX_VALUE
                : inapp.getShowCountLimit();
        fireData = data.obtainFireHandlerData(limit);
    }

    public void putDebugData(Map<String, Object> debugData) {
        debugData.put("notifyFireHandlerData", fireData);
        debugData.put("timestamps", fireData.timestamps);
    }

    public void onFire() {
        FileLog.v(TAG, "Handle on fire");
        final NotifyFireHandlerData fireHandlerData = fireData;
        final long currentTime = System.currentTimeMillis();
        // once the limit is reached the oldest timestamp gives way to the new one
        if (fireHandlerData.limit == 0 || fireHandlerData.timestamps.size() != fireHandlerData.limit) {
            fireHandlerData.timestamps.addLast(currentTime);
        } else {
            fireHandlerData.timestamps.removeFirst();
            fireHandlerData.timestamps.addLast(currentTime);
        }
        apiSettings.get().markLastShowInApp();
    }

    public long getNearestFireTime() {
        Long triggerTime = null;

        final NotifyFireHandlerData fireHandlerData = fireData;

        final long windowSize = timeWindow;
        // Window pruning happens only when the limit is nonzero and already reached.
        if (!fireHandlerData.timestamps.isEmpty() && fireHandlerData.timestamps.size() >= fireHandlerData.limit && fireHandlerData.limit != 0) {
            final long currentTime = System.currentTimeMillis();
            while (!fireHandlerData.timestamps.isEmpty()) {
                final long delta = currentTime - fireHandlerData.timestamps.peekFirst();
                // A first timestamp later than the current time makes the whole history be
                // discarded.
                if (delta < 0) {
                    fireHandlerData.timestamps.clear();
                    break;
                }
                if (delta > windowSize) {
                    fireHandlerData.timestamps.removeFirst();
                } else {
                    break;
                }
            }

            if (fireHandlerData.timestamps.size() == fireHandlerData.limit) {
                // With limit 3, a window of 10,000, and timestamps 1000, 5000 and 8000 at now
                // 9000, nothing is pruned, so the trigger time is 1000 + 10,000 = 11,000.
                triggerTime = fireHandlerData.timestamps.peekFirst() + windowSize;
            }
        }

        final long minShowTime = apiSettings.get().getLastShowInApp() + apiSettings.get().getInAppGlobalShowTimeout();
        // The next allowed time is this in-app's last show plus its minimum interval, or just the
        // interval when no show has been recorded.
        final long minInterval = (fireData.timestamps.size() == 0 ? 0 : (fireData.timestamps.getLast() == null ? 0 : fireData.timestamps.getLast())) + this.minInterval;

        return Math.max((triggerTime == null ? 0 : triggerTime), Math.max(minInterval, minShowTime));
    }
}
