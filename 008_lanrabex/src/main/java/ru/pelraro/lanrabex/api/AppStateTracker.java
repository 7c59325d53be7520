/*
 * Tracks whether the app is in the foreground or background and splits usage into sessions, all
 * driven by bus messages after initialize() registers the handler. Started activities are kept in
 * a set. The first start out of background opens a foreground session. A stop that empties the set
 * schedules a check 10 s later, and that check moves to a background session if no activity has
 * started meanwhile. Each session gets a delayed duration check (30 min foreground, 1 h
 * background) that renews it once it has run too long. The finished session is posted as
 * STATE_CHANGED unless it lasted under 10 s. Moving from background to foreground also posts
 * APP_OPENED and collects the AppOpen event.
 */
package ru.pelraro.lanrabex.api;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.NonNull;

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

/**
 * App state tracker
 */
final class AppStateTracker implements AppSessionProvider, MessageHandler {
    @NonNull
    private final ApiManager apiManager;
    @NonNull
    private final MessageBus messageBus;
    @NonNull
    private final Lazy<SessionIdGenerator> sessionIdGenerator;
    @NonNull
    private final Lazy<EventManager> eventManager;

    /**
     * Activities that have started and not yet stopped; an empty set means nothing is visible.
     * Because it is a set, a repeated start of the same activity counts once.
     */
    @NonNull
    private final Set<Activity> activities = new HashSet<>();
    /**
     * Never null. Sessions are replaced, never reused, so the duration check can compare by
     * identity to detect a timer for a session that is no longer current.
     */
    @NonNull
    private AppSession currentSession;

    @Inject
    AppStateTracker(@NonNull ApiManager apiManager,
                    @NonNull MessageBus messageBus,
                    @NonNull Lazy<SessionIdGenerator> sessionIdGenerator,
                    @NonNull Lazy<EventManager> eventManager) {
        this.apiManager = apiManager;
        this.messageBus = messageBus;
        this.sessionIdGenerator = sessionIdGenerator;
        this.eventManager = eventManager;

        // Starting in a background session makes the first activity start count as going
        // foreground, which posts APP_OPENED and AppOpen. No duration timer is scheduled until the
        // first transition or reset.
        currentSession = new AppSession(sessionIdGenerator, false);
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        // A type this tracker does not handle falls to default and returns false.
        switch (MessageBusUtils.getType(message, "AppStateTracker")) {

            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                AppSession newSession;
                Activity activity = MessageBusUtils.getArg(message, Activity.class);

                activities.add(activity);

                boolean wentForeground = !currentSession.foreground;
                // Cancels any pending background check. A stop followed by a start within 10 s,
                // such as switching between two activities, therefore keeps the same foreground
                // session.
                apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                if (wentForeground) {
                    AppSession oldSession = currentSession;

                    newSession = new AppSession(sessionIdGenerator, true);

                    changeCurrentSession(newSession);

                    // Check session with correct foreground flag
                    // Start new check session duration timer (30 minutes in foreground, 1 hour in background)
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                    // currentSession is already the new foreground session here, so the delay is
                    // 1800000 ms (30 min).
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                            currentSession.foreground ? 1800000 : 3600000
                    );

                    long oldSessionDiffNanos = System.nanoTime() - oldSession.startTimeNanos;
                    if (oldSessionDiffNanos < 0L) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    // Skip short session change (less than 10 seconds)
                    if (oldSessionDiffNanos / 1000000L < 10000L) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", oldSession, currentSession);
                    } else {
                        FileLog.v("AppStateTracker", "Went foreground (previous: %s, current: %s)", oldSession, currentSession);
                        // The message carries the finished session, not the new one.
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, oldSession));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in foreground: %s", currentSession);
                }

                return true;
            }

            case APP_STATE_TRACKER_ACTIVITY_STOPPED: {
                Activity activity = MessageBusUtils.getArg(message, Activity.class);

                // Removing an activity that is not in the set changes nothing.
                activities.remove(activity);
                if (activities.isEmpty()) {
                    // Move to background delay
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                    // Waits 10000 ms before deciding the app went background. Any earlier pending
                    // check is removed first, so only the latest stop counts.
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(
                            BusMessageType.APP_STATE_TRACKER_CHECK_STATE, null), 10000L
                    );
                }

                return true;
            }

            case APP_STATE_TRACKER_CHECK_STATE: {
                AppSession newSession;

                // Rechecked when the delay ends, because the state may have changed during the 10
                // s.
                boolean wentBackground = currentSession.foreground && activities.isEmpty();
                if (wentBackground) {
                    AppSession oldSession = currentSession;
                    newSession = new AppSession(sessionIdGenerator, false);

                    changeCurrentSession(newSession);

                    // Check session with correct background flag
                    // Start new check session duration timer (30 minutes in foreground, 1 hour in background)
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                    // The new session is background, so the delay is 3600000 ms (1 h).
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                            currentSession.foreground ? 1800000 : 3600000
                    );

                    long oldSessionDiffNanos = System.nanoTime() - oldSession.startTimeNanos;
                    if (oldSessionDiffNanos < 0L) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    // Skip short session change (less than 10 seconds)
                    if (oldSessionDiffNanos / 1000000L < 10000L) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", oldSession, currentSession);
                    } else {
                        FileLog.v("AppStateTracker", "Went background (previous: %s, current: %s)", oldSession, currentSession);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, oldSession));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in background: %s", currentSession);
                }

                return true;
            }

            case APP_STATE_TRACKER_CHECK_SESSION_DURATION: {
                AppSession newSession;
                // The session that was current when this timer was scheduled.
                AppSession expiredSession = MessageBusUtils.getArg(message, AppSession.class);

                // Expired session is still current
                if (currentSession == expiredSession) {
                    AppSession oldSession = currentSession;
                    long oldSessionDiffNanos = System.nanoTime() - oldSession.startTimeNanos;
                    if (oldSessionDiffNanos < 0L) {
                        throw new IllegalArgumentException("Diff can't be less than zero");
                    }
                    // Check session expiration
                    if (oldSessionDiffNanos / 1000000L > (currentSession.foreground ? 1800000 : 3600000)) {
                        // Change session
                        newSession = new AppSession(sessionIdGenerator, currentSession.foreground);

                        changeCurrentSession(newSession);

                        // Start new check session duration timer
                        apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                        apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                                currentSession.foreground ? 1800000 : 3600000
                        );

                        FileLog.v("AppStateTracker", "Complete expired session (previous: %s, current: %s)", expiredSession, currentSession);
                        // No 10 s filter is applied here, since the session already ran past its
                        // limit.
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, expiredSession));

                    }
                }

                return true;
            }

            case API_RESET: {
                // Starts a fresh session with the same foreground flag and restarts its timer. No
                // STATE_CHANGED is posted for the session it replaces.
                AppSession newSession = new AppSession(sessionIdGenerator, currentSession.foreground);

                changeCurrentSession(newSession);

                apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
                apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                        currentSession.foreground ? 1800000 : 3600000
                );

                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Initialize app state tracker
     */
    public final void initialize() {
        // Until this runs, handleMessage receives none of these five types.
        messageBus.register(Arrays.asList(BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED,
                BusMessageType.APP_STATE_TRACKER_CHECK_STATE,
                BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION,
                BusMessageType.API_RESET
        ), this);
    }

    /**
     * Get app session
     *
     * @return returns AppSession instance
     */
    @NonNull
    @Override
    public final AppSession getSession() {
        // Returns the current instance. A later transition replaces it, so a caller holding this
        // object keeps the old session.
        return currentSession;
    }

    /**
     * Change current app session
     *
     * @param destination destination AppSession instance
     */
    private void changeCurrentSession(@NonNull AppSession destination) {
        AppSession previousSession = currentSession;
        currentSession = destination;

        // Only a background to foreground change reaches this block, which only ACTIVITY_STARTED
        // causes. Renewals and resets keep the flag and skip it.
        if (destination.foreground && !previousSession.foreground) {
            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_APP_OPENED, destination));
            EventManager manager = eventManager.get();
            // Session id is generated lazily on the first app open event
            if (destination.id == null) {
                // A new session has no id, so foreground sessions get their id here. Background
                // sessions are not given one by this method.
                destination.id = destination.sessionIdGenerator.get().generateId();
            }
            // Records the AppOpen event under the new session's id.
            manager.collectEvent(NotifyEvents.NOTIFY_API_APP_OPEN, null, destination.id, 1);
        }
    }
}
