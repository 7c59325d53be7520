/*
 * Tracks the trigger events of one in-app message and decides when that message may fire. Progress
 * lives in a NotifyEventsHandlerData kept on the logic data, and stateHolder.onDataChanged is told
 * of each change. onEvent records a matching event, re-sorts the list and then calls
 * checkComplete. checkComplete combines event timeouts with the earliest show time from
 * NotifyInAppFireHandler and, while that moment is still ahead, reschedules itself on the API
 * dispatcher. Otherwise it applies the max track time and the ANY/ALL trigger mode. A passing
 * check posts NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE with the message id on the bus.
 */
package ru.pelraro.lanrabex.logic.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.SessionHolder;
import ru.pelraro.lanrabex.api.SessionState;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.LogicStateHandler;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NotifyInAppEventsHandler implements EventListenerHandler {

    public final
    @NonNull
    NotifyInAppLogicData logicData;

    public final
    @NonNull
    NotifyGcmMessage gcmMessage;

    private Lazy<MessageBus> messageBusLazy;
    public @NonNull
    LogicStateHandler stateHolder;
    private ApiManager apiManager;
    public Lazy<EventManager> eventManagerLazy;
    private Lazy<SessionState> sessionStateLazy;

    /**
     * Same object as logicData.notifyEventsHandlerData; both references are replaced together when
     * the session changes.
     */
    public NotifyEventsHandlerData eventsHandlerData;
    /**
     * Names currently registered with the event manager, or null when not listening; used to
     * unregister before re-subscribing or resetting.
     */
    public List<String> eventNames = null;
    private NotifyGcmMessage.InApp.TriggerMode triggerMode;
    /**
     * Milliseconds allowed between the first fired event and a passing completion check.
     */
    private long maxTrackTime;
    public NotifyInAppFireHandler fireHandler;

    public NotifyInAppEventsHandler(@NonNull NotifyInAppLogicData logicData,
                                    @NonNull LogicStateHandler stateHolder,
                                    @NonNull NotifyGcmMessage gcmMessage,
                                    @NonNull Lazy<MessageBus> messageBusLazy,
                                    @NonNull ApiManager apiManager,
                                    @NonNull Lazy<EventManager> eventManagerLazy,
                                    @NonNull Lazy<SessionState> sessionStateLazy,
                                    @NonNull NotifyInAppFireHandler fireHandler) {
        this.logicData = logicData;
        this.gcmMessage = gcmMessage;
        this.messageBusLazy = messageBusLazy;
        this.stateHolder = stateHolder;
        this.apiManager = apiManager;
        this.eventManagerLazy = eventManagerLazy;
        this.sessionStateLazy = sessionStateLazy;
        this.fireHandler = fireHandler;
        // Reuses progress already stored on the logic data; otherwise starts fresh from the
        // message.
        if (logicData.notifyEventsHandlerData == null) {
            logicData.notifyEventsHandlerData = new NotifyEventsHandlerData(logicData.getMessage());
        }
        eventsHandlerData = logicData.notifyEventsHandlerData;
        NotifyGcmMessage.InApp inApp = gcmMessage.inapp;
        // A missing trigger mode is written back into the message as ALL, so later reads of the
        // message see the same default.
        if (inApp.trigger_mode == null) {
            inApp.trigger_mode = NotifyGcmMessage.InApp.TriggerMode.ALL;
        }
        triggerMode = inApp.trigger_mode;
        // A zero or negative max_track_time falls back to 3600000 ms, which is one hour.
        long maxTime = gcmMessage.inapp.max_track_time.intValue();
        this.maxTrackTime = maxTime > 0 ? maxTime : 3600000;
    }

    /**
     * Unregisters any previous name list first. It then either runs the completion check, when no
     * trigger events remain, or subscribes this handler to the name of every trigger event in the
     * message.
     */
    public final void refreshListening() {
        if (eventNames != null) {
            eventManagerLazy.get().removeEventList(eventNames, this);
            FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s", Arrays.toString(eventNames.toArray()));
            eventNames = null;
        }

        // With nothing left to wait for, only the timing rules in checkComplete can delay the
        // fire; that check may schedule its own delayed recheck.
        if (eventsHandlerData.getEvents().isEmpty()) {
            if (checkComplete()) {
                FileLog.v("NotifyInAppEventsHandler", "Report complete inapp events %s. Trigger mode: %s", gcmMessage.getId(), triggerMode);
                messageBusLazy.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, gcmMessage.getId()));
            }
            return;
        }

        eventNames = new ArrayList<>();
        NotifyGcmMessage.InApp inApp = gcmMessage.inapp;
        // Null trigger_events is replaced with an empty list, which leaves eventNames empty but
        // still registered.
        if (inApp.trigger_events == null) {
            inApp.trigger_events = Collections.emptyList();
        }
        for (NotifyGcmMessage.InApp.TriggerEvent event : inApp.trigger_events) {
            eventNames.add(NotifyGcmMessage.requireValue(event.name, "TriggerEventName"));
        }
        eventManagerLazy.get().addListener(eventNames, this);
        FileLog.v("NotifyInAppEventsHandler", "Start listening events %s", Arrays.toString(eventNames.toArray()));
    }

    /**
     * Returns true only when the message may fire right now. If the fire moment is still in the
     * future, it posts a delayed recheck that posts the fire message itself, and then returns
     * false.
     */
    public boolean checkComplete() {

        long completeTime = 0;
        List<NotifyInAppLogicEventData> allEventsData = eventsHandlerData.orderedEvents;
        List<NotifyInAppLogicEventData> firedEventsData = new ArrayList<>();

        // fired events are kept at the end of the ordered list
        int i = allEventsData.size() - 1;
        // Collects the trailing run of fired events and stops at the first unfired entry found
        // when walking back from the end.
        while (i >= 0 && allEventsData.get(i).firedTime != null) {
            NotifyInAppLogicEventData fired = allEventsData.get(i);
            firedEventsData.add(fired);
            i--;
        }

        for (NotifyInAppLogicEventData event : firedEventsData) {
            // Example: events fired at 1000 with timeout 500 and at 1200 with timeout 100 give
            // completeTime max(1500, 1300) = 1500.
            completeTime = Math.max(completeTime, event.firedTime + event.timeout);
        }
        long fireTime = fireHandler.getNearestFireTime();
        // Example: completeTime 1500, fireTime 2000 and current time 1800 give a delay of 200, so
        // the check runs again 200 ms later.
        long delay = Math.max(completeTime, fireTime) - System.currentTimeMillis();

        if (delay > 0) {
            FileLog.v("NotifyInAppEventsHandler", "Delay recheck inapp %s with timeout %s", gcmMessage.getId(), delay);
            apiManager.getDispatcher().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkComplete()) {
                        FileLog.v("NotifyInAppEventsHandler", "Report complete inapp events %s. Trigger mode: %s", gcmMessage.getId(), triggerMode);
                        messageBusLazy.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, gcmMessage.getId()));
                    }
                }
            }, delay);
            return false;
        }

        // No trigger events remain, so only the timing rules above apply.
        if (eventsHandlerData.getEvents().isEmpty()) {
            FileLog.d("NotifyInAppEventsHandler", "Fire inapp %s because trigger events is empty", gcmMessage.getId());
            return true;
        }

        long currentTimestamp = System.currentTimeMillis();

        // firstEventFiredTime is cached and cleared by onEvent after each reorder. It is
        // recomputed as the firedTime of the first fired entry in list order, or 0 when nothing
        // has fired.
        if (eventsHandlerData.firstEventFiredTime == null) {
            eventsHandlerData.firstEventFiredTime = 0L;
            for (NotifyInAppLogicEventData event : eventsHandlerData.orderedEvents) {
                if (event.firedTime != null) {
                    eventsHandlerData.firstEventFiredTime = event.firedTime;
                    break;
                }
            }
        }
        long triggerTimeStart = eventsHandlerData.firstEventFiredTime;
        // With a start of 0 the elapsed value is the whole current epoch time, so the check fails
        // unless maxTrackTime is larger than that.
        if (currentTimestamp - triggerTimeStart > maxTrackTime) {
            FileLog.d("NotifyInAppEventsHandler", "Failed to show inapp %s because maxTrackTime exceeded", gcmMessage.getId());
            return false;
        }

        // ANY needs at least one fired event and ALL needs every event fired; a mode matching
        // neither case returns false.
        switch (triggerMode) {
            case ANY: {
                if (eventsHandlerData.containsFiredEvents()) {
                    FileLog.d("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because at least one event fired", gcmMessage.getId(), triggerMode);
                    return true;
                }
            }
            break;
            case ALL: {
                if (eventsHandlerData.isAllEventFired()) {
                    FileLog.d("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because all event fired", gcmMessage.getId(), triggerMode);
                    return true;
                }
            }
            break;
        }
        return false;
    }

    @Override
    public final void onEvent(@NonNull String event, @Nullable String value, @Nullable Long timestamp) {
        // Runs only while the session holder is active, so events outside an active session are
        // ignored. A successful pass ends with break, and a session-change reset loops to process
        // the same event again against fresh data.
        while (sessionStateLazy.get().getSessionHolder().active) {
            String sessionId = null;
            // Session binding applies when track_single_session is null or 1; the shared holder
            // generates its session id lazily the first time one is needed.
            if ((gcmMessage.inapp.track_single_session == null
                    || gcmMessage.inapp.track_single_session == 1)) {
                SessionHolder holder = sessionStateLazy.get().getSessionHolder();
                if (holder.sessionId == null) {
                    holder.sessionId = holder.idGenerator.get().generateId();
                }
                sessionId = holder.sessionId;
            }

            try {
                NotifyEventsHandlerData data = eventsHandlerData;
                if (sessionId != null) {
                    // The first recorded event binds progress to the current session. An event
                    // from a different session throws, which resets all progress.
                    if (data.sessionId == null) {
                        data.sessionId = sessionId;
                    } else if (!TextUtils.equals(data.sessionId, sessionId)) {
                        throw new NotifyEventsHandlerData.WrongSessionException();
                    }
                }

                // an empty value matches any value of an event with the same name
                int index = -1;
                // Takes the first entry in list order with the same name, and a matching value
                // when one is given; an entry that has already fired can be matched again and gets
                // a new fired time.
                for (int i = 0; i < data.orderedEvents.size(); i++) {
                    NotifyInAppLogicEventData eventData = data.orderedEvents.get(i);
                    if (eventData.name == null || !eventData.name.equals(event)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(value) || (eventData.value != null && eventData.value.equals(value))) {
                        index = i;
                        break;
                    }
                }

                if (index < 0) {
                    FileLog.d("NotifyEventsHandlerData", "Not find event %s for %s", event, data.messageId);
                } else {
                    // The matched entry is replaced by a copy carrying the fired time. The list is
                    // then re-sorted, and the cached first fired time is cleared so that
                    // checkComplete recomputes it.
                    NotifyInAppLogicEventData removed = data.orderedEvents.remove(index);
                    // A missing timestamp means the event happened now.
                    Long firedTime = timestamp == null ? System.currentTimeMillis() : timestamp;
                    data.orderedEvents.add(new NotifyInAppLogicEventData(removed, firedTime));
                    FileLog.d("NotifyEventsHandlerData",
                            "Find event %s for %s. All Event Fired: %s, Contains fired event: %s",
                            event, data.messageId, data.isAllEventFired(), data.containsFiredEvents());
                    Collections.sort(data.orderedEvents);
                    data.firstEventFiredTime = null;
                }

                // The state holder is notified and completion is checked even when no entry
                // matched.
                stateHolder.onDataChanged();
                if (checkComplete()) {
                    FileLog.v("NotifyInAppEventsHandler", "Report complete inapp events %s. Trigger mode: %s", gcmMessage.getId(), triggerMode);
                    messageBusLazy.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, gcmMessage.getId()));
                }
                break;
            } catch (NotifyEventsHandlerData.WrongSessionException e) {
                FileLog.v("NotifyInAppEventsHandler", "Drop inapp %s event stats, because session changed", gcmMessage.getId());
                FileLog.d("NotifyInAppEventsHandler", "Reset event for %s inapp", gcmMessage.getId());
                // Resets progress: it stops listening, gives logicData and this handler one fresh
                // progress object, notifies the state holder and subscribes again.
                try {
                    if (eventNames != null) {
                        eventManagerLazy.get().removeEventList(eventNames, this);
                        FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s", Arrays.toString(eventNames.toArray()));
                        eventNames = null;
                    }
                    logicData.notifyEventsHandlerData = null;
                    logicData.notifyEventsHandlerData = new NotifyEventsHandlerData(logicData.getMessage());
                    eventsHandlerData = logicData.notifyEventsHandlerData;
                    stateHolder.onDataChanged();
                    refreshListening();
                } catch (NotifyGcmMessage.IllegalContentException e1) {
                    DebugUtils.safeThrow("NotifyInAppEventsHandler", e1, "Wrong message %s", e1);
                }
            }
        }
    }
}
