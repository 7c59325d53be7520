/*
 * Moves an InAppObject through its stages, building one state object per stage through a
 * StateFactory.
 */
package ru.pelraro.lanrabex.logic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.lanrabex.inapp.InAppObject;
import ru.pelraro.lanrabex.logic.factory.StateFactory;
import ru.pelraro.lanrabex.state.NotifyStage;
import ru.pelraro.lanrabex.state.NotifyState;
import ru.pelraro.notify.core.utils.FileLog;

public abstract class BaseNotifyLogic {

	public final StateFactory stateMachine;

	/**
	 * Stays null until the first processState call.
	 */
	@Nullable
	public NotifyState currentState = null;

	public InAppObject notification;

	public BaseNotifyLogic(@NonNull final StateFactory stateMachine, @NonNull final InAppObject inAppObject) {
		this.stateMachine = stateMachine;
		this.notification = inAppObject;
	}

	public final void processState(@NonNull NotifyStage nextStage) {
		// The loop runs until a state returns its own stage. A state for A that returns B leads to
		// a state for B, and if that one returns B the loop ends with notification.state set to B.
		// If the current state already matches nextStage, nothing is built.
		while (this.currentState == null || (nextStage != this.currentState.state)) {
			this.currentState = this.stateMachine.createState(nextStage, notification);
			nextStage = this.currentState.currentState();
			notification.state = nextStage;
			FileLog.d("BaseNotifyLogic",
					"Switch state for %s from %s to %s",
					this.notification.getKey(),
					this.currentState.state,
					nextStage
			);
		}
	}
}
