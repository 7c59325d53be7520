/*
 * Watches the app events named by an in-app message's trigger events and decides when that in-app
 * may fire. The constructor reads the trigger mode and the maximum tracking time, and attaches the
 * NotifyEventsHandlerData held in inAppData. After startListening, each foreground event is
 * recorded in eventsData, the state data is flagged as updated, and reportCompleteEvents asks
 * checkComplete whether to post NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE with the message id. The
 * ready time combines fired-event timeouts with fireHandler's nearest fire time, and a time in the
 * future schedules a recheck on the dispatcher. A session change resets the collected data and
 * replays the event.
 */
package ru.pelraro.lanrabex.logic.helpers;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventListenerHandler;
import ru.pelraro.lanrabex.api.EventManager;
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

public class NotifyInAppEventsHandler implements EventListenerHandler {
    private static final String TAG = "NotifyInAppEventsHandler";

    public final NotifyGcmMessage message;
    public final Lazy<MessageBus> messageBus;
    public final NotifyInAppLogicData inAppData;
    /**
     * Always the same object as inAppData.notifyEventsHandlerData; reset and readMessageSettings
     * replace or attach both together.
     */
    public NotifyEventsHandlerData eventsData;
    public final NotifyLogicState logicState;

    @NonNull
    public final NotifyInAppFireHandler fireHandler;
    @NonNull
    public final Lazy<AppStateTracker> appStateTracker;
    @NonNull
    public final Lazy<EventManager> eventManager;
    @NonNull
    public final ApiManager apiManager;

    @Nullable
    public List<String> listenedEvents = null;

    /**
     * Milliseconds, compared with the time elapsed since the first fired event.
     */
    public long maxTrackTime;
    public NotifyGcmMessage.InApp.TriggerMode triggerMode;

    public NotifyInAppEventsHandler(@NonNull NotifyInAppLogicData inAppData,
                                    @NonNull NotifyLogicState logicState,
                                    @NonNull NotifyGcmMessage message,
                                    @NonNull Lazy<MessageBus> messageBus,
                                    @NonNull ApiManager apiManager,
                                    @NonNull Lazy<EventManager> eventManager,
                                    @NonNull Lazy<AppStateTracker> appStateTracker,
                                    @NonNull NotifyInAppFireHandler fireHandler)
            throws NotifyGcmMessage.IllegalContentException {
        this.inAppData = inAppData;
        this.message = message;
        this.messageBus = messageBus;
        this.logicState = logicState;
        this.apiManager = apiManager;
        this.eventManager = eventManager;
        this.appStateTracker = appStateTracker;
        this.fireHandler = fireHandler;

        // Settings and eventsData are set up here, so listening and checks can run from
        // construction on.
        readMessageSettings(message);
    }

    public void putDebugData(Map<String, Object> debugData) {
        debugData.put("data", eventsData);
        debugData.put("triggerTime", getTriggerTime());
    }

    /**
     * Calling this again first unregisters the old list. With no tracked events it skips
     * registration and goes straight to reportCompleteEvents, which fires unless the trigger time
     * lies in the future.
     */
    public void startListening()
            throws NotifyGcmMessage.IllegalContentException {
        if (listenedEvents != null) {
            stopListening();
        }

        if (eventsData.getEvents().isEmpty()) {
            reportCompleteEvents();
            return;
        }

        listenedEvents = new ArrayList<>();

        // The registered names come from the message's trigger events, and each name is passed
        // through requireNonEmpty.
        for (NotifyGcmMessage.InApp.TriggerEvent event : message.getInapp().getTriggerEvents()) {
            listenedEvents.add(NotifyGcmMessage.requireNonEmpty(event.name, "TriggerEventName"));
        }

        eventManager.get().addListener(listenedEvents, this);
        FileLog.v(TAG, "Start listening events %s", Arrays.toString(listenedEvents.toArray()));
    }

    public void stopListening() {
        if (listenedEvents == null) {
            return;
        }

        eventManager.get().removeEventList(listenedEvents, this);
        FileLog.v(TAG, "Stop listening events %s", Arrays.toString(listenedEvents.toArray()));
        listenedEvents = null;
    }

    /**
     * Checks run in order, and the first match decides. A future trigger time schedules a recheck
     * and returns false. Empty events returns true. An exceeded max track time returns false.
     * Otherwise the ANY or ALL rule applies. For example, a trigger time of now+5000 posts
     * reportCompleteEvents after 5000 ms.
     */
    public boolean checkComplete() {
        long nextTriggerTime = getTriggerTime() - System.currentTimeMillis();

        if (nextTriggerTime > 0) {
            FileLog.v(TAG, "Delay recheck inapp %s with timeout %s", message.getMessageId(), nextTriggerTime);
            ((Handler) apiManager.getDispatcher()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportCompleteEvents();
                }
            }, nextTriggerTime);
            return false;
        } else if (eventsData.getEvents().isEmpty()) {
            FileLog.d(TAG, "Fire inapp %s because trigger events is empty", message.getMessageId());
            return true;
        } else if ((System.currentTimeMillis() - eventsData.getFirstEventFiredTime()) > maxTrackTime) {
            FileLog.d(TAG, "Failed to show inapp %s because maxTrackTime exceeded", message.getMessageId());
            return false;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ANY && eventsData.containsFiredEvents()) {
            FileLog.d(
                    TAG, "Fire inapp %s in mode %s because at least one event fired",
                    message.getMessageId(), triggerMode
            );
            return true;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ALL && eventsData.isAllEventFired()) {
            FileLog.d(
                    TAG, "Fire inapp %s in mode %s because all event fired",
                    message.getMessageId(), triggerMode
            );
            return true;
        }

        return false;
    }

    /**
     * Drops the collected events for a fresh NotifyEventsHandlerData built from the message, saves
     * it, and registers the listeners again.
     */
    public void reset() {
        FileLog.d(TAG, "Reset event for %s inapp", message.getMessageId());

        try {
            stopListening();
            inAppData.notifyEventsHandlerData = null;
            inAppData.notifyEventsHandlerData = new NotifyEventsHandlerData(inAppData.getMessage());
            eventsData = inAppData.notifyEventsHandlerData;
            logicState.notifyUpdateStateData();
            startListening();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow(TAG, e, "Wrong message %s", e);
        }
    }

    @Override
    public void handleEventWithName(@NonNull String eventName, @Nullable String eventValue, @Nullable Long eventTime) {
        // Events arriving while the app is not in the foreground are ignored entirely.
        if (!appStateTracker.get().getAppState().foreground) {
            return;
        }

        String sessionId = null;

        try {
            final Integer trackSingleSession = message.getInapp().track_single_session;
            // A track_single_session of null or 1 ties events to the current session id; any other
            // value passes null.
            if (trackSingleSession == null || trackSingleSession == 1) {
                sessionId = appStateTracker.get().getAppState().getSessionId();
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugUtils.safeThrow(TAG, "Failed get inapp in NotifyInAppEventsHandler", e);
        }

        try {
            eventsData.onNewEvent(eventName, eventValue, eventTime, sessionId);
        } catch (NotifyEventsHandlerData.WrongSessionException e) {
            FileLog.v(TAG, "Drop inapp %s event stats, because session changed", message.getMessageId());
            reset();
            handleEventWithName(eventName, eventValue, eventTime);
            return;
        }

        logicState.notifyUpdateStateData();
        reportCompleteEvents();
    }

    public final void readMessageSettings(NotifyGcmMessage message)
            throws NotifyGcmMessage.IllegalContentException {
        if (inAppData.notifyEventsHandlerData == null) {
            inAppData.notifyEventsHandlerData = new NotifyEventsHandlerData(inAppData.getMessage());
        }

        eventsData = inAppData.notifyEventsHandlerData;
        NotifyGcmMessage.InApp inApp = message.getInapp();

        if (inApp.trigger_mode == null) {
            // The default ALL is written back into the message's InApp object, so later readers of
            // trigger_mode see it too.
            inApp.trigger_mode = NotifyGcmMessage.InApp.TriggerMode.ALL;
        }

        triggerMode = inApp.trigger_mode;
        final Integer maxTrackTimeSetting = message.getInapp().max_track_time;
        // A missing or non-positive max_track_time becomes 60*60*1000 = 3,600,000 ms, which is one
        // hour.
        maxTrackTime = (maxTrackTimeSetting == null || maxTrackTimeSetting <= 0)
                ? 60 * 60 * 1000
                : maxTrackTimeSetting;
    }

    /**
     * Called after each event, from startListening, and from the delayed recheck that
     * checkComplete schedules.
     */
    public final void reportCompleteEvents() {
        if (checkComplete()) {
            FileLog.v(
                    TAG, "Report complete inapp events %s. Trigger mode: %s",
                    message.getMessageId(), triggerMode
            );
            messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, message.getMessageId()));
        }
    }

    /**
     * Takes the latest firedTime + timeout over the fired events, with missing values counted as
     * 0. For example, fired at 1000 with timeout 500 gives 1500, and fired at 1200 with no timeout
     * gives 1200, so the result is 1500 unless fireHandler reports a later time.
     */
    public final long getTriggerTime() {
        long result = 0L;

        for (final NotifyInAppLogicEventData eventData : eventsData.getFiredEvents()) {
            final long firedTime = eventData.getFiredTime() == null ? 0 : eventData.getFiredTime();
            final long timeout = eventData.getTimeout() == null ? 0 : eventData.getTimeout();
            final long triggerTime = firedTime + timeout;
            if (triggerTime > result) {
                result = triggerTime;
            }
        }

        return Math.max(result, fireHandler.getNearestFireTime());
    }
}
