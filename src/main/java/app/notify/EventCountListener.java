/*
 * Handles the result of a query for unreported events and keeps the "events_has_immediate" flag in
 * step with it. A zero count or a failed query removes the flag, while a nonzero count with the
 * flag present posts EVENT_MANAGER_CHECK_REPORT on the manager's message bus. Storage and bus are
 * both reached through the EventManagerImpl given at construction.
 */
package app.notify;

import androidx.annotation.NonNull;

import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class EventCountListener implements EventsListener {
    public final EventManagerImpl eventManager;

    public EventCountListener(final EventManagerImpl eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    public void onCompleted(final long count, @NonNull final List<Event> events) {
        FileLog.v("EventManager", "Unreported events count: %s with immediate flag", count);
        if (count == 0) {
            eventManager.keyValueStorage.get().removeValue("events_has_immediate").commit();
        } else {
            // Only the flag's presence matters here; its stored value is never examined.
            if (eventManager.keyValueStorage.get().getValue("events_has_immediate") != null) {
                eventManager.messageBus.post(MessageBusUtils.createOneArg(BusMessageType.EVENT_MANAGER_CHECK_REPORT, null));
            }
        }
    }

    @Override
    public void onError(final Exception e) {
        eventManager.keyValueStorage.get().removeValue("events_has_immediate").commit();
        FileLog.e("EventManager", "Failed to query events count", e);
    }
}
