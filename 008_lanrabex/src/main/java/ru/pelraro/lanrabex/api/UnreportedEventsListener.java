/*
 * Follows up on a successful upload while an immediate event is pending: it clears the immediate
 * flag when storage has no events left, or posts EVENT_MANAGER_CHECK_REPORT, so EventManagerImpl
 * keeps uploading at the short interval.
 */
package ru.pelraro.lanrabex.api;

import static ru.pelraro.lanrabex.api.EventManagerImpl.EVENTS_HAS_IMMEDIATE_KEY;

import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

final class UnreportedEventsListener implements EventsListener {

    final EventManagerImpl eventManager;

    UnreportedEventsListener(final EventManagerImpl eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    public final void onError(@NonNull final Exception exception) {
        eventManager.keyValueStorage.get().removeValue(EVENTS_HAS_IMMEDIATE_KEY).commit();
        FileLog.e("EventManager", "Failed to query events count", exception);
    }

    @Override
    public final void onCompleted(final long count,
                                  @NonNull final List<Event> list) {
        FileLog.v("EventManager", "Unreported events count: %s with immediate flag", count);
        // The key is read again before posting because API_RESET may have removed it since the
        // query started.
        if (count == 0L) {
            eventManager.keyValueStorage.get().removeValue(EVENTS_HAS_IMMEDIATE_KEY).commit();
        } else if (eventManager.keyValueStorage.get().getValue(EVENTS_HAS_IMMEDIATE_KEY) != null) {
            eventManager.messageBus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
        }
    }
}
