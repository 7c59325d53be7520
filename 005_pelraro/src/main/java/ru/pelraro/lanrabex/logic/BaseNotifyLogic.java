/*
 * Runs one notification's state machine from message-bus messages. A NOTIFY_STATE_SWITCH message
 * carrying this notification's key validates the move, lets the old state exit, builds the new
 * state through the factory, stores it in the shared data and records a state-change event. The
 * new state may then ask for another switch, which is posted back to the dispatcher rather than
 * applied at once. Any other message type is wrapped and re-posted as
 * NOTIFY_STATE_DELAYED_MESSAGE; when it returns, the current state handles the wrapped message and
 * may ask for a switch the same way. Invalid switches, exceptions during a switch and overlapping
 * switches all mark the data COMPLETED and post an update-data message with the key.
 */
package ru.pelraro.lanrabex.logic;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.factory.StateFactory;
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

/**
 * Base logic for processing notification states
 */
public abstract class BaseNotifyLogic {

    private static final String LOG_TAG = "BaseNotifyLogic";
    /**
     * Event names sent to EventManager: a state-change event and an error event whose value is
     * ERROR_INIT.
     */
    private static final String EVENT_STATE_CHANGED_STATUS = "NotifyMessageStateChanged";
    private static final String EVENT_ERROR_TYPE = "NotifyMessageErrorType";
    private static final String ERROR_INIT = "InitError";

    // current working state
    @Nullable
    public NotifyLogicState state;

    // shared data
    public final NotifyLogicData data;

    private final StateFactory stateFactory;
    /**
     * Set from false to true when a switch starts and cleared in finally, so a switch arriving
     * while another is still running is refused.
     */
    private final AtomicBoolean stateSwitchInProgress = new AtomicBoolean(false);

    @Inject
    Lazy<EventManager> eventManager;

    @Inject
    public Lazy<ApiManager> apiManager;

    @Inject
    Lazy<MessageBus> messageBus;

    /**
     * component.inject(this) fills the three Lazy fields, so they cannot be used before this
     * constructor runs; each subclass supplies its own factory.
     */
    public BaseNotifyLogic(StateFactory factory, NotifyLogicData logicData, NotifyApiComponent component) {
        state = null;
        stateFactory = factory;
        data = logicData;
        component.inject(this);
    }

    /**
     * Returns false only for a switch aimed at another key, or for a delayed message with no
     * current state or no requested switch; failed switches are reported and still return true.
     */
    public final boolean handleMessage(@NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        final BusMessageType messageType = MessageBusUtils.getType(message, LOG_TAG);

        if (messageType == BusMessageType.NOTIFY_STATE_SWITCH) {
            final String messageId = MessageBusUtils.getArg(message, String.class, 0);
            // TextUtils.equals also treats two nulls as equal, so a null key matches a null id.
            if (!TextUtils.equals(data.getKey(), messageId)) {
                DebugUtils.safeThrow(LOG_TAG, "Invalid id for state switch", new RuntimeException());
                return false;
            }

            NotifyLogicStateEnum newState = MessageBusUtils.getArg(message, NotifyLogicStateEnum.class, 1);

            // The overlapping switch is not run at all; the notification is forced to COMPLETED
            // instead.
            if (!stateSwitchInProgress.compareAndSet(false, true)) {
                data.state = NotifyLogicStateEnum.COMPLETED;
                messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
                DebugUtils.safeThrow(LOG_TAG, "Message already in switching state", new RuntimeException());
                return true;
            }
            try {
                // Asking for the state already held does nothing and still returns true, e.g.
                // LANDED while in LANDED.
                if ((state == null) || !(newState == state.state)) {
                    final NotifyLogicState previousState = this.state;

                    // exit current state
                    if (previousState != null) {
                        // Validation comes before onStateChanged, so an invalid switch throws
                        // before the old state exits or a new one is built.
                        StateSwitchValidator.validateSwitch(previousState.state, newState);
                        previousState.onStateChanged(newState);
                    } else {
                        StateSwitchValidator.validateSwitch(null, newState);
                    }

                    // create new state
                    state = stateFactory.createState(newState, data);
                    data.state = newState;

                    // the serialized metadata is cached on the message on first use
                    final NotifyGcmMessage gcmMessage = data.getMessage();
                    // The string is computed once and reused by later switches and by the error
                    // event below.
                    if (gcmMessage.metadataString == null && gcmMessage.metadata != null) {
                        gcmMessage.metadataString = gcmMessage.metadata.toString();
                    }

                    eventManager.get().collectEvent(
                            EVENT_STATE_CHANGED_STATUS,
                            newState.toString(),
                            state.getEventProps(),
                            gcmMessage.metadataString,
                            state.getSyncPriority()
                    );

                    // init new state
                    final NotifyLogicStateEnum oldState = (previousState != null) ? previousState.state : null;
                    FileLog.d(LOG_TAG, "Switch state for %s from %s to %s", data.getKey(), oldState, state.state);
                    // Receives the previous enum, null on the first switch; the returned value is
                    // only a request for a further switch.
                    final NotifyLogicStateEnum intendedNewState = state.handleStateChange(oldState);

                    // Update data is posted before any follow-up switch is queued.
                    state.postUpdateData();

                    // Compared with the state just entered. A null reply asks for no change and
                    // posts nothing.
                    if (intendedNewState != null && intendedNewState != state.state) {
                        FileLog.d(LOG_TAG, "An intention has occurred to change the state to %s from %s for %s (source: init)", intendedNewState, oldState, data.getKey());
                        // Posting instead of recursing matters: calling handleMessage from here
                        // would find stateSwitchInProgress still set and force COMPLETED.
                        apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), intendedNewState));
                    }
                }
                return true;
            } catch (StateSwitchValidator.StateInvalidException e) {
                // Marks the data COMPLETED but leaves the state field on the old state object.
                data.state = NotifyLogicStateEnum.COMPLETED;
                messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
                DebugUtils.safeThrow(LOG_TAG, e, "Invalid state switching to %s", newState);
                return true;
            } catch (Exception e) {
                final NotifyGcmMessage failedMessage = data.getMessage();
                // The description chosen for the log depends on whether the message is in-app or
                // push.
                FileLog.e(LOG_TAG, e, "Failed to set state %s (%s)", state == null ? "null" : state.state,
                        failedMessage.type == NotifyGcmMessage.MessageType.INAPP
                                ? failedMessage.getInAppDescription()
                                : failedMessage.getPushDescription());
                data.state = NotifyLogicStateEnum.COMPLETED;
                messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
                DebugUtils.safeThrow(LOG_TAG, e, "Failed set state %s", newState);
                final EventManager manager = eventManager.get();
                final NotifyGcmMessage errorMessage = data.getMessage();
                if (errorMessage.metadataString == null && errorMessage.metadata != null) {
                    errorMessage.metadataString = errorMessage.metadata.toString();
                }
                // Error event with no properties and a fixed priority of 1.
                manager.collectEvent(
                        EVENT_ERROR_TYPE,
                        ERROR_INIT,
                        null,
                        errorMessage.metadataString,
                        1);
                return true;
            } finally {
                // Clears the guard; finding it already false means something else cleared it,
                // which is treated like any other failure.
                if (!stateSwitchInProgress.compareAndSet(true, false)) {
                    data.state = NotifyLogicStateEnum.COMPLETED;
                    messageBus.get().post(MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, data.getKey()));
                    DebugUtils.safeThrow(LOG_TAG, "Someone has already switched state to false", new RuntimeException());
                }
            }
        } else if (messageType == BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE) {
            // Argument 1 holds the wrapped message; argument 0 is the key, matching the layout
            // posted in the last branch.
            final Message delayedMessage = MessageBusUtils.getArg(message, Message.class, 1);
            final BusMessageType delayedMessageType = MessageBusUtils.getType(delayedMessage, LOG_TAG);

            FileLog.d(LOG_TAG, "Handle delay message %s", delayedMessageType);

            // With no state yet, the delayed message is dropped and false is returned.
            if (state == null) {
                return false;
            }

            // handle bus message
            final NotifyLogicStateEnum newState = state.handleBusMessage(delayedMessageType, delayedMessage);
            // Same rule as after a switch: null or the current state means no switch is requested.
            if (newState != null && newState != state.state) {
                FileLog.d(LOG_TAG, "An intention has occurred to change the state to %s from %s for %s (source: handleMessage)", newState, state.state, data.getKey());
                apiManager.get().getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_SWITCH, data.getKey(), newState));
            } else {
                return false;
            }
        } else {
            FileLog.d(LOG_TAG, "Delay message %s", messageType);

            // Only what and obj are carried over into the pooled Message; other fields of the
            // original are not copied.
            final Message delayedMessage = Message.obtain();
            delayedMessage.what = message.what;
            delayedMessage.obj  = message.obj;

            final ApiManager manager = apiManager.get();
            manager.getDispatcher().post(MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_STATE_DELAYED_MESSAGE, data.getKey(), delayedMessage));
        }
        return true;
    }
}
