/*
 * Drives one notification message through a state machine, where each message is identified by
 * data.getKey(). initialize posts a NOTIFY_STATE_SWITCH message carrying the stored state.
 * handleMessage receives switches and applies them through switchState, which validates the move
 * from the previous state, builds the new state with stateFactory, saves it in data, reports an
 * event and runs the new state's init. Any other bus message is wrapped and re-posted as
 * NOTIFY_STATE_DELAYED_MESSAGE, and when it returns it goes to the current state, which may ask
 * for a switch. isSwitching refuses overlapping switches, and a failed switch marks the message
 * COMPLETED through completeAndUpdateData.
 */
package ru.pelraro.lanrabex.logic;

import app.notify.NotificationComponent;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.logic.factory.StateFactory;

import dagger.Lazy;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.StateSwitchValidator;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.ApiManager;
import ru.pelraro.notify.core.utils.DebugUtils;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public abstract class BaseNotifyLogic {
    private static final String TAG = "BaseNotifyLogic";

    @Nullable
    public NotifyLogicState currentState = null;

    public final StateFactory stateFactory;

    public final NotifyLogicData data;
    /**
     * Set to true around switchState inside handleMessage; a switch that finds it already true
     * completes the message instead.
     */
    public final AtomicBoolean isSwitching = new AtomicBoolean(false);

    @Inject
    public Lazy<MessageBus> messageBus;
    @Inject
    public Lazy<ApiManager> apiManager;
    @Inject
    public Lazy<EventManager> eventManager;

    public BaseNotifyLogic(StateFactory stateFactory, NotifyLogicData data, NotificationComponent injector) {
        this.stateFactory = stateFactory;
        this.data = data;
        injector.inject(this);
    }

    /**
     * Posts instead of switching directly, so the first state is created when the message comes
     * back through handleMessage with currentState still null.
     */
    public void initialize() {
        FileLog.v(TAG, "Initialize message %s with state %s", data.getKey(), data.getState());
        apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), data.getState()));
    }

    /**
     * Returns true when the message was consumed: a switch was attempted, a switch was posted, or
     * the message was deferred. Returns false for a switch aimed at another key, or for a delayed
     * message that led to no new state.
     */
    public boolean handleMessage(@NonNull Message msg)
            throws NotifyGcmMessage.IllegalContentException {
        final BusMessageType type = MessageBusUtils.getType(msg, TAG);
        if (type == BusMessageType.NOTIFY_STATE_SWITCH) {
            final String id = MessageBusUtils.getArg(msg, String.class, 0);
            // A switch addressed to another message's key is rejected without touching
            // currentState or data.
            if (!TextUtils.equals(data.getKey(), id)) {
                DebugUtils.safeThrow(TAG, "Invalid id for state switch", new RuntimeException());
                return false;
            }
            final NotifyLogicStateEnum newState = MessageBusUtils.getArg(msg, NotifyLogicStateEnum.class, 1);

            // compareAndSet succeeds only while no switch is in progress; otherwise the message is
            // marked COMPLETED and the call still returns true.
            if (!isSwitching.compareAndSet(false, true)) {
                completeAndUpdateData();
                DebugUtils.safeThrow(TAG, "Message already in switching state", new RuntimeException());
                return true;
            }

            try {
                switchState(newState);
            } catch (StateSwitchValidator.StateInvalidException e) {
                completeAndUpdateData();
                DebugUtils.safeThrow(TAG, e, "Invalid state switching to %s", newState);
            } catch (Exception e) {
                // Logs the name of the state that was active before the failed switch, and records
                // an InitError event with the message metadata.
                FileLog.e(TAG, e, "Failed to set state %s (%s)", currentState == null ? "null" : currentState.getName(), data.getMessage().getMessageId());
                completeAndUpdateData();
                DebugUtils.safeThrow(TAG, e, "Failed set state %s", newState);
                eventManager.get().collectEvent("NotifyMessageErrorType", "InitError", null, data.getMessage().getMetadataString(), 1);
            } finally {
                // Releases the flag; if it is already false, something else cleared it during the
                // switch, and the message is completed.
                if (!isSwitching.compareAndSet(true, false)) {
                    completeAndUpdateData();
                    DebugUtils.safeThrow(TAG, "Someone has already switched state to false", new RuntimeException());
                }
            }

            return true;
        } else if (type == BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE) {
            // Argument 0 is the key and argument 1 is the wrapped original message.
            final Message delayedMessage = MessageBusUtils.getArg(msg, Message.class, 1);
            final BusMessageType delType = MessageBusUtils.getType(delayedMessage, TAG);
            FileLog.d(TAG, "Handle delay message %s", delType);

            if (currentState != null) {
                final NotifyLogicStateEnum nextState = currentState.handleMessage(delType, delayedMessage);
                // Only a non-null state that differs from the current one leads to a posted
                // switch; otherwise the delayed message falls through and returns false.
                if (nextState != null && nextState != currentState.getName()) {
                    FileLog.d(TAG, "An intention has occurred to change the state to %s from %s for %s (source: handleMessage)", nextState, currentState.getName(), data.getKey());
                    apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), nextState));
                    return true; // stop handle message
                }
            }
            return false;
        } else {
            FileLog.d(TAG, "Delay message %s", type);
            // what and obj are copied into a new Message because the Android looper may recycle
            // the original once it has been dispatched.
            final Message delMsg = Message.obtain();
            delMsg.what = msg.what;
            delMsg.obj = msg.obj;
            apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE, data.getKey(), delMsg));
            return true;
        }
    }

    public NotifyLogicData getData() {
        return data;
    }

    @Nullable
    public NotifyLogicState getCurrentState() {
        return currentState;
    }

    /**
     * Order matters: validate, notify the old state, create and store the new one, report, run
     * init, then signal the update. Switching to the current state's own name does nothing.
     */
    public final void switchState(@NonNull NotifyLogicStateEnum newState)
            throws NotifyGcmMessage.IllegalContentException, StateSwitchValidator.StateInvalidException {
        if (currentState != null && newState == currentState.getName()) {
            return;
        }

        final NotifyLogicState previousState = currentState;

        if (previousState != null) {
            // validateSwitch throws before onChangeStateTo, so a rejected transition leaves the
            // previous state active and unnotified.
            StateSwitchValidator.validateSwitch(previousState.getName(), newState);
            previousState.onChangeStateTo(newState);
        } else {
            // only reads the validator's transition table
            final Map transitions = StateSwitchValidator.transitions;
        }

        // data.setState follows creation, so the saved state always matches a state object that
        // was actually built.
        currentState = stateFactory.createState(newState, data);
        data.setState(newState);

        final String eventName = newState.toString();
        // The event name is the enum's toString, and the properties and flags come from the newly
        // created state.
        eventManager.get().collectEvent("NotifyMessageStateChanged", eventName, currentState.getEventProperties(), data.getMessage().getMetadataString(), currentState.getEventFlags());

        final NotifyLogicStateEnum prevState = previousState != null ? previousState.getName() : null;
        FileLog.d(TAG, "Switch state for %s from %s to %s", data.getKey(), prevState, currentState.getName());

        // init returns the state it wants next. Only a state other than the new one is posted, so
        // an init may also send the message back to the previous state.
        final NotifyLogicStateEnum initState = currentState.init(prevState);

        // Runs after init, so the update it signals includes any changes init made.
        currentState.notifyUpdateStateData();

        // For example, if the new state's init returns the previous state, a switch back to it is
        // posted and then handled later through handleMessage.
        if (initState != currentState.getName()) {
            FileLog.d(TAG, "An intention has occurred to change the state to %s from %s for %s (source: init)", initState, prevState, data.getKey());
            apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), initState));
        }
    }

    /**
     * Only the stored state becomes COMPLETED; currentState is not replaced. The key is posted on
     * messageBus, not on the dispatcher.
     */
    public final void completeAndUpdateData() {
        data.setState(NotifyLogicStateEnum.COMPLETED);
        messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
    }
}
