/*
 * Tracks whether the app is in the foreground and splits its life into AppSession objects, driven
 * by bus messages handled in handleMessage. Activity start and stop messages maintain a set of
 * started activities. When the set empties, a delayed state check is scheduled; if no activity has
 * restarted by then, the foreground session is replaced with a background one. Each new session
 * gets a delayed duration check that rolls it over after a timeout, and real transitions and
 * rollovers post the previous session on the bus. initialize must run first, since it registers
 * the handler.
 */
package ru.pelraro.lanrabex.api;

import android.app.Activity;
import android.os.Message;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

final class AppStateTrackerImpl implements AppStateTracker, MessageHandler {

    /**
     * Grace period in milliseconds between the last activity stopping and the state check, so
     * moving from one activity to another does not end the foreground session.
     */
    private static final int DELAY = 10 * 1000;
    /**
     * These are the maximum session lengths in milliseconds: one hour for background sessions and
     * thirty minutes for foreground ones. Each is used both as the delay of the duration check and
     * as its expiry limit.
     */
    private static final int FLUSH_TIMEOUT = 60 * 60 * 1000;
    private static final int FLUSH_TIMEOUT_FG = 30 * 60 * 1000;
    /**
     * On a transition, a previous session shorter than this many milliseconds is only logged and
     * is not posted as STATE_CHANGED.
     */
    private static final int SESSION_THRESHOLD = 10 * 1000;

    @NonNull
    private final ApiManager apiManager;
    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final Lazy<SessionIdGenerator> sessionIdGeneratorLazy;
    @NonNull
    private final Lazy<EventManager> eventManagerLazy;
    /**
     * Activities currently started. Because this is a set, repeated start messages for one
     * activity count once, and the app counts as visible while the set is non-empty.
     */
    @NonNull
    private final Set<Activity> startedActivities = new HashSet<>();

    /**
     * The current session is replaced, never mutated, on every transition, reset or expiry;
     * getStateTracker hands out this reference.
     */
    @NonNull
    private AppSession session;

    @Inject
    AppStateTrackerImpl(@NonNull ApiManager apiManager, @NonNull MessageBus messageBus, @NonNull Lazy<SessionIdGenerator> sessionIdGeneratorLazy,
                        @NonNull Lazy<EventManager> eventManagerLazy) {
        this.apiManager = apiManager;
        this.messageBus = messageBus;
        this.sessionIdGeneratorLazy = sessionIdGeneratorLazy;
        this.eventManagerLazy = eventManagerLazy;
        // Starts in a background session with no id and no scheduled duration check; the first
        // check is queued only by a later transition or reset.
        session = new AppSession(sessionIdGeneratorLazy, false);
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        switch (MessageBusUtils.getType(message, "AppStateTracker")) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                final Activity activity = MessageBusUtils.getArg(message, Activity.class);
                startedActivities.add(activity);
                // This is true only when the current session is background, so an activity
                // starting while the app is already foreground just logs and keeps the session.
                final boolean foreground = !session.foreground;
                // Any start cancels a pending state check, so a stop followed within DELAY by a
                // start leaves the foreground session intact.
                apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                if (foreground) {
                    final AppSession prevSession = session;
                    session = new AppSession(sessionIdGeneratorLazy, true);
                    // The new session is announced with APP_OPENED, given a generated id if it
                    // lacks one, and recorded as an AppOpen event with that id.
                    if (session.foreground && !prevSession.foreground) {
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_APP_OPENED, session));
                        final EventManager eventManager = eventManagerLazy.get();
                        if (session.id == null) {
                            session.id = session.sessionIdGenerator.get().generateId();
                        }
                        eventManager.collectEvent("AppOpen", null, null, session.id, 1);
                    }
                    // Only one duration check is kept pending: the old one is removed by the
                    // type's ordinal before a new one is queued with the current session as its
                    // argument.
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(
                            BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, session),
                            session.foreground ? FLUSH_TIMEOUT_FG : FLUSH_TIMEOUT);
                    final long diff = System.nanoTime() - prevSession.startTime;
                    if (diff < 0) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    // Nanoseconds are divided down to milliseconds. A previous session of
                    // 4,000,000,000 ns gives 4000 ms, which is below 10000, so it is only logged;
                    // 15,000,000,000 ns gives 15000 ms and is posted.
                    if (diff / 1000000 < SESSION_THRESHOLD) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", prevSession, session);
                    } else {
                        FileLog.v("AppStateTracker", "Went foreground (previous: %s, current: %s)", prevSession, session);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, prevSession));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in foreground: %s", session);
                }
                return true;
            }
            case APP_STATE_TRACKER_CHECK_STATE: {
                // This acts only if the app is still foreground and no activity started during the
                // delay; then a background session begins and the foreground one ends.
                if (session.foreground && startedActivities.isEmpty()) {
                    final AppSession prevSession = session;
                    session = new AppSession(sessionIdGeneratorLazy, false);
                    if (session.foreground && !prevSession.foreground) {
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_APP_OPENED, session));
                        final EventManager eventManager = eventManagerLazy.get();
                        if (session.id == null) {
                            session.id = session.sessionIdGenerator.get().generateId();
                        }
                        eventManager.collectEvent("AppOpen", null, null, session.id, 1);
                    }
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(
                            BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, session),
                            session.foreground ? FLUSH_TIMEOUT_FG : FLUSH_TIMEOUT);
                    final long diff = System.nanoTime() - prevSession.startTime;
                    if (diff < 0) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    if (diff / 1000000 < SESSION_THRESHOLD) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", prevSession, session);
                    } else {
                        FileLog.v("AppStateTracker", "Went background (previous: %s, current: %s)", prevSession, session);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, prevSession));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in background: %s", session);
                }
                return true;
            }
            case APP_STATE_TRACKER_ACTIVITY_STOPPED: {
                final Activity activity = MessageBusUtils.getArg(message, Activity.class);
                // Removing an activity that is not in the set changes nothing, and the check is
                // armed only when the last one leaves.
                startedActivities.remove(activity);
                if (startedActivities.isEmpty()) {
                    // Rearming replaces any earlier pending check, so the DELAY counts from the
                    // latest stop.
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(
                            BusMessageType.APP_STATE_TRACKER_CHECK_STATE, null), DELAY);
                }
                return true;
            }
            case API_RESET: {
                // Starts a fresh session with the same foreground flag and restarts its duration
                // check; unlike a transition, the old session is neither logged nor posted.
                final AppSession prevSession = session;
                session = new AppSession(sessionIdGeneratorLazy, prevSession.foreground);
                if (session.foreground && !prevSession.foreground) {
                    messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_APP_OPENED, session));
                    final EventManager eventManager = eventManagerLazy.get();
                    if (session.id == null) {
                        session.id = session.sessionIdGenerator.get().generateId();
                    }
                    eventManager.collectEvent("AppOpen", null, null, session.id, 1);
                }
                apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(
                        BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, session),
                        session.foreground ? FLUSH_TIMEOUT_FG : FLUSH_TIMEOUT);
                return true;
            }
            case APP_STATE_TRACKER_CHECK_SESSION_DURATION: {
                final AppSession appSession = MessageBusUtils.getArg(message, AppSession.class);
                // A check queued for a session that has since been replaced fails this identity
                // test and is ignored.
                if (session == appSession) {
                    final long diff = System.nanoTime() - session.startTime;
                    if (diff < 0) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    // The session rolls over only when elapsed milliseconds exceed the limit, for
                    // example a foreground session at 1,800,001 ms against 1,800,000. The new
                    // session keeps the same flag, and the expired one is posted.
                    if (diff / 1000000 > (session.foreground ? FLUSH_TIMEOUT_FG : FLUSH_TIMEOUT)) {
                        final AppSession prevSession = session;
                        session = new AppSession(sessionIdGeneratorLazy, prevSession.foreground);
                        if (session.foreground && !prevSession.foreground) {
                            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_APP_OPENED, session));
                            final EventManager eventManager = eventManagerLazy.get();
                            if (session.id == null) {
                                session.id = session.sessionIdGenerator.get().generateId();
                            }
                            eventManager.collectEvent("AppOpen", null, null, session.id, 1);
                        }
                        apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                        apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(
                                BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, session),
                                session.foreground ? FLUSH_TIMEOUT_FG : FLUSH_TIMEOUT);
                        FileLog.v("AppStateTracker", "Complete expired session (previous: %s, current: %s)", appSession, session);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, appSession));
                    }
                }
                return true;
            }
        }
        // Any other message type is reported as unhandled.
        return false;
    }

    @Override
    public final void initialize() {
        // Subscribes this handler to exactly the five types handled above; handleMessage receives
        // nothing before this call.
        messageBus.register(Arrays.asList(
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED,
                BusMessageType.APP_STATE_TRACKER_CHECK_STATE,
                BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION,
                BusMessageType.API_RESET
        ), this);
    }

    @NonNull
    @Override
    public final AppSession getStateTracker() {
        // Returns the live session object, whose id stays null unless that session was opened as
        // foreground.
        return session;
    }
}
