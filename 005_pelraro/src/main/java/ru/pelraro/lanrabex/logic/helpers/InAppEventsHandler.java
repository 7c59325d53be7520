/*
 * Tracks the trigger events of one in-app message and decides when it may be shown. The
 * constructor binds to handler data kept inside the shared NotifyInAppLogicData, so recorded
 * events outlive this object. restartListening subscribes to the trigger event names through
 * EventManager. onNotifyEvent then records each matching event in the ordered list, persists it
 * through the state manager and calls tryFire. tryFire posts a fire message on the message bus
 * once the timing and trigger-mode rules hold. When the earliest allowed time is still ahead, a
 * RecheckRunnable is posted to the ApiManager dispatcher, and it calls tryFire again later.
 */
package ru.pelraro.lanrabex.logic.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.api.AppSession;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyEventListener;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public final class InAppEventsHandler implements NotifyEventListener {
    private static final String LOG_TAG = "NotifyInAppEventsHandler";

    private final NotifyInAppLogicData logicData;
    public NotifyEventsHandlerData eventsHandlerData;
    /**
     * Null means this handler is not registered with EventManager. It holds the exact list that
     * was registered, so the same list can be passed back on removal.
     */
    public List<String> eventNames = null;
    private NotifyGcmMessage.InApp.TriggerMode triggerMode;

    private final NotifyLogicState stateManager;
    public final Lazy<EventManager> eventManager;
    private final Lazy<AppStateTracker> appStateTracker;
    public final InAppTimeoutCalculator trackTimeProvider;

    private final ApiManager apiManager;
    private final Lazy<MessageBus> messageBus;

    private final NotifyGcmMessage message;

    /**
     * Longest window, in milliseconds, measured from getFirstEventFiredTime(); an event sequence
     * older than this never fires.
     */
    private long maxTrackTime;

    public InAppEventsHandler(@NonNull final NotifyInAppLogicData data,
                              @NonNull final NotifyLogicState stateManager,
                              @NonNull final NotifyGcmMessage message,
                              @NonNull final Lazy<MessageBus> messageBus,
                              @NonNull final ApiManager apiManager,
                              @NonNull final Lazy<EventManager> eventManager,
                              @NonNull final Lazy<AppStateTracker> appStateTracker,
                              @NonNull final InAppTimeoutCalculator trackTimeProvider)
            throws NotifyGcmMessage.IllegalContentException {
        this.logicData = data;
        this.message = message;
        this.messageBus = messageBus;
        this.stateManager = stateManager;
        this.apiManager = apiManager;
        this.eventManager = eventManager;
        this.appStateTracker = appStateTracker;
        this.trackTimeProvider = trackTimeProvider;

        // Проверка доступности данных для хранения
        if (data.notifyEventsHandlerData == null) {
            data.notifyEventsHandlerData = new NotifyEventsHandlerData(data.getMessage());
        }
        eventsHandlerData = data.notifyEventsHandlerData;
        NotifyGcmMessage.InApp inApp = getInApp();
        // The default ALL is written back into the message itself, so later readers of
        // inApp.trigger_mode also see ALL rather than null.
        if (inApp.trigger_mode == null) {
            inApp.trigger_mode = NotifyGcmMessage.InApp.TriggerMode.ALL;
        }
        triggerMode = inApp.trigger_mode;

        // получаем время из события максимум на которое мы трекаем триггеры
        // если в событии не указано - то 1 час
        this.maxTrackTime = inApp.max_track_time != null && inApp.max_track_time > 0 ?
                inApp.max_track_time : 60*60*1000;
    }

    /**
     * Throws IllegalContentException when the message is not of type INAPP or carries no inapp
     * payload. Callers that cannot declare it route it to DebugUtils.safeThrow.
     */
    private NotifyGcmMessage.InApp getInApp() throws NotifyGcmMessage.IllegalContentException {
        if (message.type != NotifyGcmMessage.MessageType.INAPP) {
            throw new NotifyGcmMessage.IllegalContentException("No inapp for type " + message.type);
        }
        if (message.inapp == null) {
            FileLog.e("NotifyGcmMessage", "InApp must be set");
            throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
        }
        return message.inapp;
    }

    private String getMessageId() {
        return message.type == NotifyGcmMessage.MessageType.INAPP ? message.getInAppId() : message.getId();
    }

    /**
     * Looks only at the last list entry and allEventsFired only at the first. Both rely on the
     * sort in onNotifyEvent placing fired events after unfired ones. An empty list counts as "none
     * fired" here but "all fired" below.
     */
    private static boolean containsFiredEvent(NotifyEventsHandlerData data) {
        return data.orderedEvents.size() != 0
                && data.orderedEvents.get(data.orderedEvents.size() - 1).firedTime != null;
    }

    private static boolean allEventsFired(NotifyEventsHandlerData data) {
        return data.orderedEvents.size() == 0 || data.orderedEvents.get(0).firedTime != null;
    }

    /**
     * The branches are checked in order, and the first match decides. The delay check comes first,
     * so nothing fires before getCheckTime(). An empty trigger list fires at once. An expired
     * track window blocks firing even if the mode would allow it.
     */
    final void tryFire() {
        //проверить не слишком ли рано показываем
        //триггер юнзаписан в инапа и он выстрелил или все выстрелили при условии что
        //хотябы один записан и событие выстрелило
        long checkTime = getCheckTime();
        long delay = checkTime - System.currentTimeMillis();
        boolean fired;
        if (delay > 0) {
            // Проверяем через указанное время
            FileLog.v(LOG_TAG, "Delay recheck inapp %s with timeout %s",
                    getMessageId(), delay);
            // The runnable calls back into tryFire, so the whole chain is evaluated again once the
            // delay has passed.
            apiManager.getDispatcher()
                    .postDelayed(new RecheckRunnable(this), delay);
            fired = false;
        } else if (eventsHandlerData.orderedEvents.isEmpty()) {
            FileLog.d(LOG_TAG, "Fire inapp %s because trigger events is empty",
                    getMessageId());
            fired = true;
        } else if (System.currentTimeMillis() - eventsHandlerData.getFirstEventFiredTime() > maxTrackTime) {
            FileLog.d(LOG_TAG, "Failed to show inapp %s because maxTrackTime exceeded",
                    getMessageId());
            fired = false;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ANY && containsFiredEvent(eventsHandlerData)) {
            FileLog.d(LOG_TAG, "Fire inapp %s in mode %s because at least one event fired",
                    getMessageId(), triggerMode);
            fired = true;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ALL && allEventsFired(eventsHandlerData)) {
            FileLog.d(LOG_TAG, "Fire inapp %s in mode %s because all event fired",
                    getMessageId(), triggerMode);
            fired = true;
        } else {
            fired = false;
        }

        // Если все условия выполнились запускаем инапп
        if (fired) {
            FileLog.v(LOG_TAG, "Report complete inapp events %s. Trigger mode: %s",
                    getMessageId(), triggerMode);
            // The message id is the bus payload, so a listener can tell which in-app message
            // fired.
            messageBus.get().post(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, getMessageId()));
        }
    }

    /**
     * Applies the same rules as tryFire but returns the decision instead of posting it. When the
     * check time is still ahead, it still schedules a RecheckRunnable that may later post the fire
     * message.
     */
    public final boolean canFire() {
        //проверить не слишком ли рано показываем
        //триггер юнзаписан в инапа и он выстрелил или все выстрелили при условии что
        //хотябы один записан и событие выстрелило
        long checkTime = getCheckTime();
        long delay = checkTime - System.currentTimeMillis();
        boolean fired;
        if (delay > 0) {
            // Проверяем через указанное время
            FileLog.v(LOG_TAG, "Delay recheck inapp %s with timeout %s",
                    getMessageId(), delay);
            apiManager.getDispatcher()
                    .postDelayed(new RecheckRunnable(this), delay);
            fired = false;
        } else if (eventsHandlerData.orderedEvents.isEmpty()) {
            FileLog.d(LOG_TAG, "Fire inapp %s because trigger events is empty",
                    getMessageId());
            fired = true;
        } else if (System.currentTimeMillis() - eventsHandlerData.getFirstEventFiredTime() > maxTrackTime) {
            FileLog.d(LOG_TAG, "Failed to show inapp %s because maxTrackTime exceeded",
                    getMessageId());
            fired = false;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ANY && containsFiredEvent(eventsHandlerData)) {
            FileLog.d(LOG_TAG, "Fire inapp %s in mode %s because at least one event fired",
                    getMessageId(), triggerMode);
            fired = true;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ALL && allEventsFired(eventsHandlerData)) {
            FileLog.d(LOG_TAG, "Fire inapp %s in mode %s because all event fired",
                    getMessageId(), triggerMode);
            fired = true;
        } else {
            fired = false;
        }

        return fired;
    }

    /**
     * Walks from the end of the list and stops at the first unfired event. It takes the largest
     * firedTime plus timeout, then the later of that and trackTimeProvider.getNextShowTime().
     * Example: tail events fired at 1000 with timeout 500, and at 1200 with no timeout, give 1500.
     * With a next show time of 1300 the result is 1500.
     */
    public final long getCheckTime() {
        // Самое позднее время срабатывания с таймаутом среди выстреливших событий в конце списка
        long lastFireEventTimeTimeout = 0L;
        for (int i = eventsHandlerData.orderedEvents.size() - 1; i >= 0; i--) {
            NotifyInAppLogicEventData event = eventsHandlerData.orderedEvents.get(i);
            if (event.firedTime == null) {
                break;
            }
            long time = event.firedTime + (event.timeout == null ? 0 : event.timeout);
            if (time > lastFireEventTimeTimeout) {
                lastFireEventTimeTimeout = time;
            }
        }
        return Math.max(lastFireEventTimeTimeout, trackTimeProvider.getNextShowTime());
    }

    /**
     * Discards everything recorded so far. The listener is unregistered, the shared data is
     * replaced by a fresh NotifyEventsHandlerData built from the message, and the change is
     * persisted. Listening then restarts, which may fire immediately if the new data has no
     * events.
     */
    public final void resetEvents() {
        FileLog.d(LOG_TAG, "Reset event for %s inapp", getMessageId());

        try {
            if (eventNames != null) {
                eventManager.get().removeEventList(eventNames, this);
                FileLog.v(LOG_TAG, "Stop listening events %s",
                        Arrays.toString(eventNames.toArray()));
                eventNames = null;
            }
            logicData.notifyEventsHandlerData = null;

            // Проверка доступности данных для хранения
            if (logicData.notifyEventsHandlerData == null) {
                logicData.notifyEventsHandlerData = new NotifyEventsHandlerData(logicData.getMessage());
            }
            eventsHandlerData = logicData.notifyEventsHandlerData;
            stateManager.postUpdateData();
            restartListening();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow(LOG_TAG, e, "Wrong message %s", e);
        }
    }

    /**
     * Removes any old registration first, so the handler is never registered twice with different
     * name lists. The names registered come from the message's trigger_events, not from
     * orderedEvents. A null trigger_events becomes an empty list and is written back into the
     * message.
     */
    public final void restartListening()
            throws NotifyGcmMessage.IllegalContentException {
        if (eventNames != null) {
            if (eventNames != null) {
                //noinspection ConstantConditions
                eventManager.get().removeEventList(eventNames, this);
                FileLog.v(LOG_TAG, "Stop listening events %s",
                        Arrays.toString(eventNames.toArray()));
                eventNames = null;
            }
        }

        // Если задача не мониторит события осуществляем показ
        if (eventsHandlerData.orderedEvents.isEmpty()) {
            tryFire();
        } else {
            // Запускаем задачу мониторить события
            eventNames = new ArrayList<>();
            NotifyGcmMessage.InApp inApp = getInApp();
            if (inApp.trigger_events == null) {
                inApp.trigger_events = Collections.emptyList();
            }
            for (final NotifyGcmMessage.InApp.TriggerEvent event : inApp.trigger_events) {
                // Each trigger event name must pass NotifyGcmMessage.requireNonEmpty before it is
                // added.
                eventNames.add(NotifyGcmMessage.requireNonEmpty(event.name, "TriggerEventName"));
            }
            //noinspection ConstantConditions
            eventManager.get().addListener(eventNames, this);
            FileLog.v(LOG_TAG, "Start listening events %s",
                    Arrays.toString(eventNames.toArray()));
        }
    }

    /**
     * Вызывается при нотифае что произошло событие
     */
    @Override
    public final void onNotifyEvent(@NonNull String eventName, @Nullable String eventValue, @Nullable Long timestamp) {
        // Loops only to retry after a WrongSessionException. resetEvents swaps in fresh data, and
        // the next pass runs against it.
        while (true) {
            // Проверяем что мы можем смотреть события
            if (false == appStateTracker.get().getStateTracker().foreground) {
                return;
            }

            // Получаем сессию
            String sessionId = null;
            try {
                NotifyGcmMessage.InApp inApp = getInApp();
                // A null track_single_session counts as 1, which binds the events to the current
                // session. A session id is generated lazily on the shared AppSession when it has
                // none yet.
                if (inApp.track_single_session == null || inApp.track_single_session == 1) {
                    AppSession session = appStateTracker.get().getStateTracker();
                    if (session.sessionId == null) {
                        session.sessionId = session.sessionIdGenerator.get().generateId();
                    }
                    sessionId = session.sessionId;
                }
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugUtils.safeThrow(LOG_TAG, "Failed get inapp in NotifyInAppEventsHandler", e);
            }

            // Обнаруживаем событие
            try {
                NotifyEventsHandlerData data = eventsHandlerData;
                // The first session seen is stored in the data. A different later session raises
                // WrongSessionException, which drops the events collected in the old session.
                if (sessionId != null) {
                    if (data.sessionId == null) {
                        data.sessionId = sessionId;
                    } else if (!TextUtils.equals(data.sessionId, sessionId)) {
                        throw new NotifyEventsHandlerData.WrongSessionException();
                    }
                }

                int index = -1;
                // The first entry with the same name is chosen when eventValue is empty. Otherwise
                // the stored value must equal eventValue. An entry with a null name never matches.
                for (int i = 0; i < data.orderedEvents.size(); i++) {
                    NotifyInAppLogicEventData event = data.orderedEvents.get(i);
                    if (event.name == null || !event.name.equals(eventName)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(eventValue) || (event.value != null && event.value.equals(eventValue))) {
                        index = i;
                        break;
                    }
                }

                if (index < 0) {
                    FileLog.d("NotifyEventsHandlerData", "Not find event %s for %s", eventName, data.messageId);
                } else {
                    // The entry is replaced, not mutated: a new record carrying the fired time is
                    // appended, and the list is re-sorted. A null timestamp means the current
                    // time.
                    NotifyInAppLogicEventData event = data.orderedEvents.remove(index);
                    Long firedTime = timestamp == null ? Long.valueOf(System.currentTimeMillis()) : timestamp;
                    data.orderedEvents.add(new NotifyInAppLogicEventData(event, firedTime));
                    FileLog.d("NotifyEventsHandlerData",
                            "Find event %s for %s. All Event Fired: %s, Contains fired event: %s",
                            eventName, data.messageId, allEventsFired(data), containsFiredEvent(data));
                    Collections.sort(data.orderedEvents);
                    // Cleared after every recorded event, because the list it relates to has just
                    // changed.
                    data.firstEventFiredTime = null;
                }

                break;
            } catch (NotifyEventsHandlerData.WrongSessionException e) {
                FileLog.v(LOG_TAG, "Drop inapp %s event stats, because session changed",
                        getMessageId());
                resetEvents();
            }
        }

        // Persisting before tryFire means the recorded event is saved even when tryFire schedules
        // a recheck or declines to fire.
        stateManager.postUpdateData();

        // Пытаемся показать инапп
        tryFire();
    }
}
