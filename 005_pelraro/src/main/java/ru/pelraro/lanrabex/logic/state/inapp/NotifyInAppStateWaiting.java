/*
 * Waits until an in-app message's landing images are downloaded, all of its trigger events have
 * fired and the session is active, then records a show and moves the message to LANDED. init
 * starts the image download and subscribes to events. handleBusMessage updates the download flag,
 * reacts to fire and remove notices, and re-checks the landing condition after every bus message
 * it receives. The state, its events handler and its fire handler all share one
 * NotifyInAppLogicData. A remove notice or a landing swaps in fresh events-handler data and
 * re-subscribes for the next cycle.
 */
package ru.pelraro.lanrabex.logic.state.inapp;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.SessionState;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppEventsHandler;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppFireHandler;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.LogicStateHandler;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.storage.content.ContentDownloader;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NotifyInAppStateWaiting extends LogicStateHandler {
    @NonNull
    private final NotifyInAppLogicData logicData;
    @NonNull
    private final NotifyInAppEventsHandler eventsHandler;
    @NonNull
    private final NotifyInAppFireHandler fireHandler;
    @NonNull
    private final Lazy<SessionState> apiProvider;
    @NonNull
    private final ContentDownloader contentDownloader;
    /**
     * The batch id returned by startDownload in init; only NOTIFY_DOWNLOAD_BATCH messages carrying
     * this same url change allDownloaded.
     */
    @Nullable
    private String pendingDownloadUrl = null;
    /**
     * Set true when init finds nothing left to download; otherwise it takes the success flag of
     * the matching batch, so a failed batch leaves it false.
     */
    private boolean allDownloaded;

    public NotifyInAppStateWaiting(@NonNull NotifyLogicData data, @NonNull Lazy<MessageBus> mb,
                                   @NonNull ApiManager apiManager, @NonNull Lazy<EventManager> eventManager,
                                   @NonNull Lazy<SessionState> api, @NonNull ContentDownloader contentDownloader,
                                   @NonNull Lazy<NotifyApiSettings> settings) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, data, mb);
        this.apiProvider = api;
        this.contentDownloader = contentDownloader;
        // The logic data must be the in-app subtype, or this cast throws ClassCastException.
        logicData = (NotifyInAppLogicData) data;
        // The fire handler is built first because the events handler takes it as an argument; both
        // read and write the same logicData.
        fireHandler = new NotifyInAppFireHandler(logicData, data.getMessage(), settings);
        eventsHandler = new NotifyInAppEventsHandler(logicData, this, data.getMessage(), mb, apiManager, eventManager, api, fireHandler);
    }

    @SuppressWarnings("unchecked")
    public void putDebugData(@NonNull Map<String, Object> data) {
        data.put("allDownload", allDownloaded);
        data.put("notifyFireHandler", fireHandler);
        data.put("notifyFireHandlerData", fireHandler);
        data.put("notifyInAppEventsHandler", eventsHandler);
        data.put("notifyFireHandlerData", fireHandler.data);
        data.put("timestamps", fireHandler.data.timestamps);
        data.put("data", eventsHandler.handlerData);
        // The trigger time is the latest firedTime plus timeout among the trailing fired events,
        // raised to the fire handler's nearest fire time.
        long triggerTime = 0;
        NotifyEventsHandlerData handlerData = eventsHandler.handlerData;
        List<NotifyInAppLogicEventData> list = new ArrayList<>();
        // collect the trailing run of already fired events
        for (int i = handlerData.orderedEvents.size() - 1; i >= 0; i--) {
            NotifyInAppLogicEventData event = handlerData.orderedEvents.get(i);
            if (event.firedTime != null) {
                list.add(event);
            } else {
                break;
            }
        }
        // Example: with events [A unfired, B fired at 1000 with timeout 500, C fired at 1200 with
        // timeout 100], the walk collects C and B and stops at A; their sums are 1300 and 1500, so
        // triggerTime becomes 1500 before the max below.
        for (NotifyInAppLogicEventData event : list) {
            long t = event.firedTime + event.timeout;
            if (t > triggerTime) {
                triggerTime = t;
            }
        }
        triggerTime = Math.max(triggerTime, eventsHandler.fireHandler.getNearestFireTime());
        data.put("triggerTime", triggerTime);
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum init() {
        // checkComplete is logged here only; init never moves on to LANDED.
        FileLog.v("NotifyInAppStateWaiting", "Init for message %s. All Event triggered: %s",
                stateData.getKey(), eventsHandler.checkComplete());
        // Subscribes the events handler before the download starts, so trigger events are counted
        // while images load.
        eventsHandler.refreshListening();
        NotifyGcmMessage message = stateData.getMessage();
        final List<String> files = new ArrayList<>();
        // Gathers both template image URLs of every landing that has an activity; landings whose
        // value is null are skipped.
        for (Map.Entry<String, NotifyGcmMessage.Notification.Landing> entry :
                NotifyGcmMessage.checkNotNull(message.inapp.landing, "InAppLandingMap").entrySet()) {
            NotifyGcmMessage.Notification.Landing landing = entry.getValue();
            if (landing != null) {
                // An ACTIVITY landing must carry an activity, so it goes through checkNotNull; for
                // other types a missing activity just skips the landing.
                NotifyGcmMessage.Notification.Landing.Activity activity =
                        landing.type == NotifyGcmMessage.Notification.Landing.Type.ACTIVITY
                                ? NotifyGcmMessage.checkNotNull(landing.activity, "Activity")
                                : landing.activity;
                if (activity != null) {
                    NotifyGcmMessage.Notification.Landing.Template template =
                            NotifyGcmMessage.checkNotNull(activity.template, "Template");
                    if (template != null) {
                        files.add(template.image_url);
                        files.add(template.top_image_url);
                    }
                }
            }
        }
        // A null result means nothing is left to fetch; any other value names the batch whose
        // completion message is awaited.
        String url = contentDownloader.startDownload(files);
        if (url == null) {
            allDownloaded = true;
            FileLog.v("NotifyInAppStateWaiting", "All file already download for %s", stateData.getKey());
        } else {
            pendingDownloadUrl = url;
        }
        // The state stays WAITING here even when everything is ready; the landing check only runs
        // in handleBusMessage.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType type, @NonNull Message message) {
        switch (type) {
            case NOTIFY_DOWNLOAD_BATCH:
                // Argument 0 is the batch url and argument 1 is its success flag.
                final String url = MessageBusUtils.getArg(message, String.class, 0);
                final Boolean successful = MessageBusUtils.getArg(message, Boolean.class, 1);
                if (TextUtils.equals(url, pendingDownloadUrl)) {
                    allDownloaded = successful;
                    FileLog.v("NotifyInAppStateWaiting", "Download content for %s is %s",
                            stateData.getKey(), successful);
                }
                break;

            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                final String key = MessageBusUtils.getArg(message, String.class);
                // Only the fire notice for this message's id triggers a state check; notices for
                // other messages fall through to the common check below.
                if (stateData.getMessage().getId().equals(key)) {
                    NotifyGcmMessage.InApp inapp = stateData.getMessage().inapp;
                    // A null trigger list is replaced by an empty one so that the log call's
                    // toArray cannot fail.
                    if (inapp.trigger_events == null) {
                        inapp.trigger_events = Collections.emptyList();
                    }
                    FileLog.v("NotifyInAppStateWaiting", "All event for message %s handled! Events: %s",
                            key, Arrays.toString(inapp.trigger_events.toArray()));
                    requestStateCheck();
                }
                break;
            case NOTIFY_INAPP_REMOVE:
                final String pushId = MessageBusUtils.getArg(message, String.class);
                // Matches on the state key rather than the message id, then wipes both stored
                // handler data objects and restarts event tracking from scratch.
                if (TextUtils.equals(stateData.getKey(), pushId)) {
                    logicData.notifyEventsHandlerData = null;
                    logicData.notifyFireHandlerData = null;
                    FileLog.d("NotifyInAppEventsHandler", "Reset event for %s inapp", eventsHandler.message.getId());
                    try {
                        if (eventsHandler.listenedEvents != null) {
                            eventsHandler.eventManager.get().removeEventList(eventsHandler.listenedEvents, eventsHandler);
                            FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s",
                                    Arrays.toString(eventsHandler.listenedEvents.toArray()));
                            eventsHandler.listenedEvents = null;
                        }
                        // Because the field is cleared first, the null test below always passes,
                        // so a new NotifyEventsHandlerData replaces any events recorded so far.
                        eventsHandler.logicData.notifyEventsHandlerData = null;
                        NotifyInAppLogicData handlerLogicData = eventsHandler.logicData;
                        if (handlerLogicData.notifyEventsHandlerData == null) {
                            handlerLogicData.notifyEventsHandlerData =
                                    new NotifyEventsHandlerData(handlerLogicData.getMessage());
                        }
                        eventsHandler.handlerData = handlerLogicData.notifyEventsHandlerData;
                        // The scheduler is reset before re-subscribing so that no timers from the
                        // discarded data remain.
                        eventsHandler.scheduler.reset();
                        eventsHandler.refreshListening();
                    } catch (NotifyGcmMessage.IllegalContentException e) {
                        DebugUtils.safeThrow("NotifyInAppEventsHandler", e, "Wrong message %s", e);
                    }
                }
                break;
        }

        // Runs after every bus message type, including the ones the switch ignores, so the landing
        // condition is re-evaluated whenever anything arrives.
        FileLog.v("NotifyInAppStateWaiting", "Check complete inapp %s. AllEventTriggered: %s. AllDownload: %s",
                stateData.getKey(), eventsHandler.checkComplete(), allDownloaded);
        // Landing needs all three at once: an active session, every trigger event handled and the
        // images downloaded.
        if (apiProvider.get().getState().active && eventsHandler.checkComplete() && allDownloaded) {
            FileLog.v("NotifyInAppStateWaiting", "Landed!");
            // Unsubscribes first so no further events reach the handler while the show is
            // recorded; the reset below then finds listenedEvents already null and skips its own
            // removal.
            if (eventsHandler.listenedEvents != null) {
                eventsHandler.eventManager.get().removeEventList(eventsHandler.listenedEvents, eventsHandler);
                FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s",
                        Arrays.toString(eventsHandler.listenedEvents.toArray()));
                eventsHandler.listenedEvents = null;
            }

            FileLog.v("NotifyInAppFireHandler", "Handle on fire");
            NotifyFireHandlerData fireData = fireHandler.data;
            long currentTimeMillis = System.currentTimeMillis();
            // keep at most "limit" show timestamps, dropping the oldest one
            if (fireData.limit != 0 && fireData.timestamps.size() == fireData.limit) {
                fireData.timestamps.removeFirst();
            }
            fireData.timestamps.addLast(currentTimeMillis);
            // Also records the show in the shared API settings, outside this message's own
            // timestamps.
            fireHandler.settings.get().markLastShowInApp();

            FileLog.d("NotifyInAppEventsHandler", "Reset event for %s inapp", eventsHandler.message.getId());
            try {
                if (eventsHandler.listenedEvents != null) {
                    eventsHandler.eventManager.get().removeEventList(eventsHandler.listenedEvents, eventsHandler);
                    FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s",
                            Arrays.toString(eventsHandler.listenedEvents.toArray()));
                    eventsHandler.listenedEvents = null;
                }
                // Same reset as the remove path: fresh events-handler data, a reset scheduler and
                // new subscriptions, so the message can wait for its triggers again after landing.
                eventsHandler.logicData.notifyEventsHandlerData = null;
                NotifyInAppLogicData handlerLogicData = eventsHandler.logicData;
                if (handlerLogicData.notifyEventsHandlerData == null) {
                    handlerLogicData.notifyEventsHandlerData =
                            new NotifyEventsHandlerData(handlerLogicData.getMessage());
                }
                eventsHandler.handlerData = handlerLogicData.notifyEventsHandlerData;
                eventsHandler.scheduler.reset();
                eventsHandler.refreshListening();
            } catch (NotifyGcmMessage.IllegalContentException e) {
                // A malformed message raised during the reset is passed to DebugUtils.safeThrow,
                // and the state still returns LANDED.
                DebugUtils.safeThrow("NotifyInAppEventsHandler", e, "Wrong message %s", e);
            }
            return NotifyLogicStateEnum.LANDED;
        }

        // Any unmet condition keeps the message waiting until the next bus message re-checks it.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
