/*
 * Tracks the trigger events that gate the showing of one in-app message, and posts a fire message
 * on the message bus once they allow it. The constructor binds to the batch of trigger events
 * cached in inAppConfig. refreshListeners either subscribes to the trigger's event names or, when
 * the batch has no events, checks at once. onNotification marks matching events as fired, and
 * sorting keeps fired events at the end of the list. shouldFire combines the latest fired time
 * plus delay with the next show time from ShowDelayCalculator, reschedules checkAndFire while that
 * moment lies ahead, and otherwise applies the maxTrackTime and ANY/ALL rules, while a session id
 * change resets the batch and listeners.
 */
package ru.pelraro.lanrabex.logic.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.api.AppSession;
import ru.pelraro.lanrabex.api.AppSessionProvider;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotificationListener;
import ru.pelraro.lanrabex.inapp.cache.InAppBatch;
import ru.pelraro.lanrabex.inapp.cache.InAppCachedObject;
import ru.pelraro.lanrabex.message.NotifyGcmMessage;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Trigger;
import ru.pelraro.lanrabex.message.NotifyGcmMessage.Trigger.TriggerMode;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Класс, обрабатывающий события, от которых
 * зависит показ У.В.
 *
 */
public final class InAppEventsHandler implements NotificationListener {

    /**
     * Кэшируемые данные У.В.
     *
     */
    public final InAppCachedObject inAppConfig;

    /**
     * Данные о показе У.В.
     *
     */
    public final NotifyGcmMessage inAppInfo;

    /**
     * Состояние, в котором находится У.В.
     *
     */
    public NotifyState state;

    /**
     * Шина сообщений, используемая в рамках
     * компонента нотификации
     *
     */
    private Lazy<MessageBus> messageBus;

    /**
     * Api Manager.
     *
     */
    private ApiManager apiManager;

    /**
     * Данные о сработавших событиях.
     *
     */
    public InAppBatch eventStats;

    /**
     * Список имен событий, могущих
     * вызвать показ У.В. при получении.
     *
     */
    public List<String> eventNames = null;

    /**
     * Supplies addListener and removeEventList for subscribing this handler to event names; it is
     * resolved only on the first get().
     */
    public Lazy<EventManager> eventManager;
    /**
     * Gives the earliest time throttling allows the next show; shouldFire and getLastEventTime
     * wait for the later of it and the last event time.
     */
    public ShowDelayCalculator showDelayCalculator;

    /**
     * Copied from inAppInfo.trigger.mode in the constructor, with ALL substituted when the mode is
     * null.
     */
    private TriggerMode triggerMode;
    /**
     * Window in ms, counted from the batch timestamp, after which shouldFire no longer fires; it
     * defaults to one hour, 60 * 60 * 1000 = 3,600,000 ms, when the trigger gives zero or less.
     */
    private long maxTrackTimeMs;

    private Lazy<AppSessionProvider> sessionHolder;

    /**
     * Конструктор
     *
     * @param inAppConfig      кэшируемые данные У.В.
     * @param state            состояние, в котором находится У.В.
     * @param inAppInfo        данные о показе У.В.
     * @param messageBus       шина сообщений, используемая в рамках
     *                         компонента нотификации
     * @param apiManager       Api Manager
     */
    public InAppEventsHandler(@NonNull InAppCachedObject inAppConfig,
                              @NonNull NotifyState state,
                              @NonNull NotifyGcmMessage inAppInfo,
                              @NonNull Lazy<MessageBus> messageBus,
                              @NonNull ApiManager apiManager,
                              @NonNull Lazy<EventManager> eventManager,
                              @NonNull Lazy<AppSessionProvider> sessionSupplier,
                              @NonNull ShowDelayCalculator showDelayCalculator) {

        this.inAppConfig = inAppConfig;
        this.inAppInfo = inAppInfo;
        this.messageBus = messageBus;
        this.state = state;
        this.apiManager = apiManager;
        this.eventManager = eventManager;
        this.sessionHolder = sessionSupplier;
        this.showDelayCalculator = showDelayCalculator;

        // Reuses a batch already held by the cached object, so fired events outlive a new handler;
        // otherwise a fresh batch keyed by the cache key is stored back into inAppConfig, and
        // eventStats refers to that same object.
        if (this.inAppConfig.batch == null) {
            this.inAppConfig.batch = new InAppBatch(this.inAppConfig.getCacheKey());
        }
        this.eventStats = this.inAppConfig.batch;

        final Trigger trigger = inAppInfo.trigger;
        // A missing mode is written back into the shared trigger object, so other readers of
        // inAppInfo also see ALL.
        if (trigger.mode == null) {
            trigger.mode = Trigger.TriggerMode.ALL;
        }
        triggerMode = trigger.mode;
        maxTrackTimeMs = trigger.maxTrackTime > 0 ?
                trigger.maxTrackTime : 60L * 60L * 1000L; // 1 час
    }

    /**
     * Устанавливает прослушиватели событий У.В.
     * Если у У.В. нет событий-триггеров, проверяет,
     * можно ли его показать, и сигнализирует об этом
     * шине сообщений.
     */
    public final void refreshListeners() {
        // Unsubscribes the previous name list first, so this listener is not registered twice for
        // the same names.
        if (eventNames != null) {
            eventManager.get().removeEventList(eventNames, this);
            FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s", (Object) Arrays.toString(eventNames.toArray()));
            eventNames = null;
        }
        // With no pending events there is nothing to listen for, so the show conditions are
        // checked right away.
        if (eventStats.events.isEmpty()) {
            checkAndFire();
        } else {
            eventNames = new ArrayList<>();
            final Trigger trigger = inAppInfo.trigger;
            // Listener names come from the message's trigger definition, not from the batch; a
            // null list is replaced by an empty one, which gives an empty subscription.
            if (trigger.events == null) {
                trigger.events = Collections.emptyList();
            }
            for (final Trigger.TriggerEvent event : trigger.events) {
                // requireNonEmpty rejects a blank name; its ValidationException is the one
                // onNotification catches around refreshListeners.
                eventNames.add(NotifyGcmMessage.requireNonEmpty(event.name, "TriggerEventName"));
            }
            eventManager.get().addListener(eventNames, this);
            FileLog.v("NotifyInAppEventsHandler", "Start listening events %s", (Object) Arrays.toString(eventNames.toArray()));
        }
    }

    /**
     * Posts NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE with the message id only when shouldFire
     * returns true; this is also the callback that shouldFire schedules for a delayed recheck.
     */
    final void checkAndFire() {
        if (shouldFire()) {
            FileLog.v("NotifyInAppEventsHandler", "Report complete inapp events %s. Trigger mode: %s",
                    inAppInfo.getMessageId(), triggerMode);
            messageBus.get().post(MessageBusUtils.createOneArg(
                    BusMessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, inAppInfo.getMessageId()));
        }
    }

    /**
     * Not a pure query: each call that finds a future fire time posts another delayed checkAndFire
     * and returns false.
     */
    public final boolean shouldFire() {
        // сработавшие события отсортированы в конец списка
        long lastEventTime = 0L;
        // Scans from the end while events carry firedAt, keeping the largest firedAt plus delay;
        // the first unfired event ends the scan, because sorting puts all unfired events in front.
        for (int i = eventStats.events.size() - 1; i >= 0; i--) {
            final TriggerEvent event = eventStats.events.get(i);
            if (event.firedAt == null) {
                break;
            }
            final long eventTime = event.firedAt + event.delay;
            if (eventTime > lastEventTime) {
                lastEventTime = eventTime;
            }
        }
        // Example: fired events at 1000 with delay 500 and at 2000 with delay 0 give 2000; with a
        // next show time of 3000 and now at 2500, fireAt is 500, so the check repeats 500 ms
        // later.
        final long fireAt = Math.max(lastEventTime, showDelayCalculator.getNextShowTime())
                - System.currentTimeMillis();

        if (fireAt > 0) {
            FileLog.v("NotifyInAppEventsHandler", "Delay recheck inapp %s with timeout %s",
                    inAppInfo.getMessageId(), fireAt);
            apiManager.getDispatcher().postDelayed(this::checkAndFire, fireAt);
        } else if (eventStats.events.isEmpty()) {
            FileLog.d("NotifyInAppEventsHandler", "Fire inapp %s because trigger events is empty",
                    inAppInfo.getMessageId());
            return true;
        } else if (System.currentTimeMillis() - eventStats.getTimestamp() > maxTrackTimeMs) {
            FileLog.d("NotifyInAppEventsHandler", "Failed to show inapp %s because maxTrackTime exceeded",
                    inAppInfo.getMessageId());
        } else if (triggerMode == TriggerMode.ANY && eventStats.events.size() != 0
                && eventStats.events.get(eventStats.events.size() - 1).firedAt != null) {
            // In ANY mode a fired last element is enough, since fired events sort to the end.
            FileLog.d("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because at least one event fired",
                    inAppInfo.getMessageId(), triggerMode);
            return true;
        } else if (triggerMode == TriggerMode.ALL && (eventStats.events.size() == 0
                || eventStats.events.get(0).firedAt != null)) {
            // In ALL mode a fired first element means every event has fired, since unfired events
            // sort to the front.
            FileLog.d("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because all event fired",
                    inAppInfo.getMessageId(), triggerMode);
            return true;
        }

        return false;
    }

    /**
     * Returns the same absolute moment that shouldFire waits for, the later of the last fired time
     * plus delay and the next allowed show time, but schedules nothing.
     */
    public final long getLastEventTime() {
        // сработавшие события отсортированы в конец списка
        long lastEventTime = 0L;
        for (int i = eventStats.events.size() - 1; i >= 0; i--) {
            final TriggerEvent event = eventStats.events.get(i);
            if (event.firedAt == null) {
                break;
            }
            final long eventTime = event.firedAt + event.delay;
            if (eventTime > lastEventTime) {
                lastEventTime = eventTime;
            }
        }
        return Math.max(lastEventTime, showDelayCalculator.getNextShowTime());
    }

    @Override
    public final void onNotification(@NonNull final String eventName,
                                     @Nullable final String filter,
                                     @Nullable Long time) {
        // Loops only to retry after a session change resets the batch; every other path leaves
        // through break.
        while (true) {
            // Events received while the app session is not in the foreground are ignored.
            if (!sessionHolder.get().getSession().foreground) {
                break;
            }
            String sessionId = null;
            // Session binding applies when sessionMode is null or 1; a missing session id is
            // generated and stored on the session, so later events reuse it.
            if (inAppInfo.trigger.sessionMode == null || inAppInfo.trigger.sessionMode == 1) {
                final AppSession session = sessionHolder.get().getSession();
                if (session.sessionId == null) {
                    session.sessionId = session.idGenerator.get().generateId();
                }
                sessionId = session.sessionId;
            }
            try {
                final InAppBatch batch = eventStats;
                // The first bound event stamps its session on the batch; an event from a different
                // session throws EmptyException, which discards the progress.
                if (sessionId != null) {
                    if (batch.sessionId == null) {
                        batch.sessionId = sessionId;
                    } else if (!TextUtils.equals(batch.sessionId, sessionId)) {
                        throw new InAppBatch.EmptyException();
                    }
                }
                int index = -1;
                // Takes the first event with this name whose filter matches, and an empty incoming
                // filter matches any filter; an event that has already fired can match again and
                // gets a new firedAt.
                for (int i = 0; i < batch.events.size(); i++) {
                    final TriggerEvent event = batch.events.get(i);
                    if (event.name == null || !event.name.equals(eventName)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(filter) || (event.filter != null && event.filter.equals(filter))) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    FileLog.d("NotifyEventsHandlerData", "Not find event %s for %s", eventName, batch.key);
                } else {
                    // The event is replaced by a copy whose firedAt is the passed time, or the
                    // current time when none is given.
                    final TriggerEvent found = batch.events.remove(index);
                    Long firedAt = time;
                    if (firedAt == null) {
                        firedAt = System.currentTimeMillis();
                    }
                    batch.events.add(new TriggerEvent(found, firedAt));
                    FileLog.d("NotifyEventsHandlerData",
                            "Find event %s for %s. All Event Fired: %s, Contains fired event: %s",
                            eventName, batch.key,
                            batch.events.size() == 0 || batch.events.get(0).firedAt != null,
                            batch.events.size() != 0 && batch.events.get(batch.events.size() - 1).firedAt != null);
                    // Re-sorting restores the order that shouldFire relies on, with unfired events
                    // first and fired ones by ascending time; cachedResult is cleared because the
                    // events changed.
                    Collections.sort(batch.events);
                    batch.cachedResult = null;
                }
            } catch (InAppBatch.EmptyException e) {
                FileLog.v("NotifyInAppEventsHandler", "Drop inapp %s event stats, because session changed",
                        inAppInfo.getMessageId());
                FileLog.d("NotifyInAppEventsHandler", "Reset event for %s inapp", inAppInfo.getMessageId());
                // Drops the listeners, swaps in a fresh batch in both inAppConfig and eventStats,
                // then re-registers listeners from the trigger.
                try {
                    if (eventNames != null) {
                        eventManager.get().removeEventList(eventNames, this);
                        FileLog.v("NotifyInAppEventsHandler", "Stop listening events %s", (Object) Arrays.toString(eventNames.toArray()));
                        eventNames = null;
                    }
                    inAppConfig.batch = null;
                    if (inAppConfig.batch == null) {
                        inAppConfig.batch = new InAppBatch(inAppConfig.getCacheKey());
                    }
                    eventStats = inAppConfig.batch;
                    state.postUpdate();
                    refreshListeners();
                } catch (NotifyGcmMessage.ValidationException ve) {
                    DebugUtils.safeThrow("NotifyInAppEventsHandler", ve, "Wrong message %s", ve);
                }
                // Retries the same event against the fresh batch.
                continue;
            }
            // Runs after a match or a miss alike: the state is told to update and the show
            // conditions are checked again.
            state.postUpdate();
            checkAndFire();
            break;
        }
    }
}
