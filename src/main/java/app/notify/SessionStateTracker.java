/*
 * Tracks whether the app is in the foreground by keeping the set of started activities and
 * reacting to messages on a shared bus and dispatcher. initialize must run first so the bus
 * delivers activity start and stop, state-check, duration-check and reset messages here. A stop
 * that empties the set schedules a delayed state check, and any start cancels it, so moving
 * between activities does not end the session. Each session switch goes through setSession, which
 * announces a background-to-foreground move and schedules a duration check that rolls a session
 * over once it passes its timeout. A replaced session that ran long enough is posted as a
 * state-changed message.
 */
package app.notify;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

public final class SessionStateTracker implements AppStateTracker, MessageHandler {

    // Sessions shorter than this are not reported as state changes
    private static final long MIN_FOREGROUND_WORK_TIME_MS = 10000L;
    // Delay before checking whether the app went to background
    private static final long IDLE_TIMEOUT_MS = 10000L;
    // Sessions older than these are completed and a new one is started
    private static final long FOREGROUND_SESSION_MIN_TIMEOUT_MS = 1800000L;
    private static final long BACKGROUND_SESSION_MIN_TIMEOUT_MS = 3600000L;

    @NonNull
    public final ApiManager apiManager;
    @NonNull
    public final MessageBus messageBus;
    @NonNull
    public final Lazy<SessionIdGenerator> sessionIdGenerator;
    @NonNull
    public final Lazy<EventManager> eventManager;
    /**
     * Activities started and not yet stopped; an empty set means no activity is visible, and
     * adding the same activity twice has no effect.
     */
    @NonNull
    public final Set<Activity> startedActivities = new HashSet<Activity>();

    /**
     * Set directly only by the constructor; every later change goes through setSession.
     */
    @NonNull
    public AppSession currentSession;

    @Inject
    public SessionStateTracker(@NonNull ApiManager apiManager,
                               @NonNull MessageBus messageBus,
                               @NonNull Lazy<SessionIdGenerator> sessionIdGenerator,
                               @NonNull Lazy<EventManager> eventManager) {
        this.apiManager = apiManager;
        this.messageBus = messageBus;
        this.sessionIdGenerator = sessionIdGenerator;
        this.eventManager = eventManager;
        // Assigned directly rather than through setSession, so the first background session gets
        // no duration check and no app-opened message.
        currentSession = new AppSession(sessionIdGenerator, false);
    }

    @Override
    public void initialize() {
        messageBus.register(Arrays.asList(
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED,
                BusMessageType.APP_STATE_TRACKER_CHECK_STATE,
                BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION,
                BusMessageType.API_RESET
        ), this);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (MessageBusUtils.getType(message, "AppStateTracker")) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                final Activity activity = MessageBusUtils.getArg(message, Activity.class);
                startedActivities.add(activity);

                boolean started = !currentSession.foreground;
                // The dispatcher's message code is the type's ordinal; this cancels the check
                // queued by the last stop, so returning within the idle timeout keeps the
                // foreground session.
                apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());

                if (started) {
                    final AppSession previousState = currentSession;
                    setSession(new AppSession(sessionIdGenerator, true));

                    // The new session is set either way; only reporting is skipped, e.g. a
                    // background session of 4000 ms is below 10000 ms and posts nothing.
                    if (previousState.getDuration() < MIN_FOREGROUND_WORK_TIME_MS) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", previousState, currentSession);
                    } else {
                        FileLog.v("AppStateTracker", "Went foreground (previous: %s, current: %s)", previousState, currentSession);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, previousState));
                    }
                } else {
                    FileLog.v("AppStateTracker", "Still in foreground: %s", currentSession);
                }

                return true;
            }

            case APP_STATE_TRACKER_ACTIVITY_STOPPED: {
                final Activity activity = MessageBusUtils.getArg(message, Activity.class);
                startedActivities.remove(activity);

                if (startedActivities.isEmpty()) {
                    // Clears any earlier pending check so only one runs, 10000 ms after the last
                    // stop.
                    apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                    apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_CHECK_STATE, null),
                            IDLE_TIMEOUT_MS);
                }

                return true;
            }

            case APP_STATE_TRACKER_CHECK_STATE: {
                // Switches only if the session is still foreground and no activity has started
                // since the check was queued.
                if (currentSession.foreground && startedActivities.isEmpty()) {
                    final AppSession previousState = currentSession;
                    setSession(new AppSession(sessionIdGenerator, false));

                    if (previousState.getDuration() < MIN_FOREGROUND_WORK_TIME_MS) {
                        FileLog.v("AppStateTracker", "Skip short session change (previous: %s, current: %s)", previousState, currentSession);
                    } else {
                        FileLog.v("AppStateTracker", "Went background (previous: %s, current: %s)", previousState, currentSession);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, previousState));
                    }

                } else {
                    FileLog.v("AppStateTracker", "Still in background: %s", currentSession);
                }

                return true;
            }

            case APP_STATE_TRACKER_CHECK_SESSION_DURATION: {
                final AppSession appSession = MessageBusUtils.getArg(message, AppSession.class);
                // Identity check: a duration check queued for a session that has since been
                // replaced is ignored.
                if (currentSession == appSession) {
                    // Example: a foreground session at 1800500 ms exceeds 1800000 ms and is rolled
                    // over; if the limit is not exceeded, nothing changes and nothing is
                    // rescheduled here.
                    if (currentSession.getDuration() > (currentSession.foreground ? FOREGROUND_SESSION_MIN_TIMEOUT_MS : BACKGROUND_SESSION_MIN_TIMEOUT_MS)) {
                        final AppSession oldSession = currentSession;
                        // Keeps the same foreground flag, so setSession posts no app-opened
                        // message for a plain rollover.
                        setSession(new AppSession(sessionIdGenerator, currentSession.foreground));
                        FileLog.v("AppStateTracker", "Complete expired session (previous: %s, current: %s)", appSession, currentSession);
                        messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_STATE_CHANGED, oldSession));
                    }
                }
                return true;
            }

            case API_RESET: {
                // Gives a fresh session in the same mode and restarts its duration check, without
                // posting a state change.
                setSession(new AppSession(sessionIdGenerator, currentSession.foreground));
                return true;
            }
        }

        // Message types not listed above are reported as unhandled.
        return false;
    }

    @Override
    public AppSession getAppState() {
        return currentSession;
    }

    public final void setSession(@NonNull AppSession appSession) {
        final AppSession previousSession = currentSession;
        currentSession = appSession;

        // Only a background-to-foreground move posts app-opened and records an AppOpen event under
        // the new session's id.
        if (currentSession.foreground && !previousSession.foreground) {
            messageBus.post(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_APP_OPENED, appSession));
            eventManager.get().collectEvent("AppOpen", null, null, appSession.getSessionId(), 1);
        }

        // Drops the previous session's duration check before scheduling one for the new session,
        // after 1800000 ms in foreground or 3600000 ms in background.
        apiManager.getDispatcher().removeMessages(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
        apiManager.getDispatcher().sendMessageDelayed(MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, appSession),
                appSession.foreground ? FOREGROUND_SESSION_MIN_TIMEOUT_MS : BACKGROUND_SESSION_MIN_TIMEOUT_MS);
    }
}
