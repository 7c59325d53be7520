/*
 * Drives a notification whose toast points to a landing screen. On entry it looks up the toast's
 * landing alias in the message's landing map and launches NewImageAndTextActivity for it,
 * recording an opened event. It finishes with COMPLETED when the alias has no entry or the launch
 * fails. While the landing is shown, the base class handles bus messages and the state defaults to
 * LANDED. When the landing is hidden, a feature flag chooses between going back to NOTIFIED and
 * completing with a dismissal event.
 */
package ru.pelraro.lanrabex.logic.state.notified;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.state.landing.LandingStateBase;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class LandedState extends LandingStateBase {
	private final Context context;
	/**
	 * Kept here as well as passed to the base, so this class can record opened, dismissed and
	 * error events itself.
	 */
	private final Lazy<EventManager> eventManager;

	public LandedState(@NonNull NotifyLogicData pushLogicData,
					   @NonNull Lazy<MessageBus> editBus,
					   @NonNull Lazy<EventManager> statistics,
					   @NonNull ActionExecutor actionExecutor,
					   @NonNull NotifyRequestFactory notifySendEventFactory,
					   @NonNull Context context,
					   @NonNull Lazy<NotifyApiSettings> settings,
					   @NonNull Lazy<NetworkManager> networkManager) {
		super(NotifyLogicStateEnum.LANDED, pushLogicData, editBus, statistics,
                actionExecutor, notifySendEventFactory, context, settings, networkManager);
		this.context = context;
		this.eventManager = statistics;
	}

	@Override
	@NonNull
	public final Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
		// Throws IllegalContentException unless the message is a NOTIFICATION with a notification
		// body; the returned map is looked up by landing alias.
		final NotifyGcmMessage gcmMessage = pushLogicData.getMessage();
		if (gcmMessage.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
			throw new NotifyGcmMessage.IllegalContentException("No notification for type " + gcmMessage.type);
		}

		final NotifyGcmMessage.Notification notification = gcmMessage.notification;
		if (notification == null) {
			FileLog.e("NotifyGcmMessage", "Notification must be set");
			throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
		}
		return NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
	}

	@Nullable
	@Override
	public final NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
		// A null from the base class is read here as staying LANDED, so this method never returns
		// null itself.
		final NotifyLogicStateEnum result = super.handleBusMessage(type, message);
		return result != null ? result : NotifyLogicStateEnum.LANDED;
	}

	@Override
	@NonNull
	public final NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum currentState) throws NotifyGcmMessage.IllegalContentException {
		// A null current state sends the flow to NOTIFIED instead of opening any landing.
		if (currentState == null) {
			return NotifyLogicStateEnum.NOTIFIED;
		}

		final NotifyGcmMessage gcmMessage = pushLogicData.getMessage();
		if (gcmMessage.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
			throw new NotifyGcmMessage.IllegalContentException("No notification for type " + gcmMessage.type);
		}

		final NotifyGcmMessage.Notification notification = gcmMessage.notification;
		if (notification == null) {
			FileLog.e("NotifyGcmMessage", "Notification must be set");
			throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
		}
		// The alias to open comes from the toast's landing field, not from the landing map itself.
		final NotifyGcmMessage.Notification.Toast toast = NotifyGcmMessage.requireValue(notification.toast, "Toast");
		final String landingAlias = NotifyGcmMessage.requireString(toast.landing, "Landing");

		// The message is read again and checked by the same rules before the landing map is taken
		// from it.
		final NotifyGcmMessage currentGcmMessage = pushLogicData.getMessage();

		if (currentGcmMessage.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
			throw new NotifyGcmMessage.IllegalContentException("No notification for type " + currentGcmMessage.type);
		}

		final NotifyGcmMessage.Notification currentNotification = currentGcmMessage.notification;
		if (currentNotification == null) {
			FileLog.e("NotifyGcmMessage", "Notification must be set");
			throw new NotifyGcmMessage.IllegalContentException("Alias must be set");
		}
		final Map<String, NotifyGcmMessage.Notification.Landing> landings = NotifyGcmMessage.requireValue(currentNotification.landing, "LandingMap");
		final NotifyGcmMessage.Notification.Landing landing = landings.get(landingAlias);

		// An alias with no entry ends the flow with COMPLETED and launches nothing. For example,
		// toast.landing "promo" with a map holding only "main" takes this path.
		if (landing == null) {
			return NotifyLogicStateEnum.COMPLETED;
		}

		return openLanding(landing, landingAlias);
	}

    @Override
    public final NotifyLogicStateEnum onLandingHidden() {
		// With notify_keep_activity on, hiding returns to NOTIFIED and records nothing. With it
		// off, a NotifyMessageDismissed event tagged ActivityHide is recorded and the flow
		// completes.
		if (settings.get().isFeatureEnabled("notify_keep_activity")) {
			return NotifyLogicStateEnum.NOTIFIED;
		}
		else {
			final EventManager statistics = eventManager.get();
			final NotifyGcmMessage gcmMessage = pushLogicData.getMessage();
			if (gcmMessage.metadataString == null && gcmMessage.metadata != null) {
				gcmMessage.metadataString = gcmMessage.metadata.toString();
			}
			statistics.collectEvent("NotifyMessageDismissed", "ActivityHide", null, gcmMessage.metadataString, getEventExtra());
			return NotifyLogicStateEnum.COMPLETED;
		}
    }

	@NonNull
	private NotifyLogicStateEnum openLanding(@NonNull NotifyGcmMessage.Notification.Landing landing, @NonNull final String landingAlias) {
		try {
			Intent intent = new Intent(context, NewImageAndTextActivity.class);
			// NEW_TASK lets the activity start from this context, and CLEAR_TOP brings an already
			// running instance forward by closing the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			final NotifyGcmMessage gcmMessage = pushLogicData.getMessage();
			// INAPP messages are identified by message id and all other types by push id; the
			// activity gets this value as notification_id and the alias as activity_id.
			final String id = gcmMessage.type == NotifyGcmMessage.MessageType.INAPP
					? gcmMessage.getMessageId()
					: gcmMessage.getPushId();

			intent.putExtra("notification_id", id);
            intent.putExtra("activity_id", landingAlias);
			context.startActivity(intent);
			final EventManager statistics = eventManager.get();
			// This check runs after startActivity, so a landing without a type is still launched.
			// The throw then goes to the catch below, which records ActivityError and returns
			// COMPLETED.
			if (landing.type == null) {
				throw new NotifyGcmMessage.IllegalContentException("Type cannot be null!");
			}
			final NotifyGcmMessage openedMessage = pushLogicData.getMessage();
			if (openedMessage.metadataString == null && openedMessage.metadata != null) {
				openedMessage.metadataString = openedMessage.metadata.toString();
			}
			statistics.collectEvent("NotifyMessageLandingOpened", landing.type, null, openedMessage.metadataString, getEventExtra());
		}
		catch (Throwable th) {
			FileLog.e("NotifyPushStateLanded", "Failed to start activity", th);
			final EventManager statistics = eventManager.get();
			final NotifyGcmMessage failedMessage = pushLogicData.getMessage();
			if (failedMessage.metadataString == null && failedMessage.metadata != null) {
				failedMessage.metadataString = failedMessage.metadata.toString();
			}
			statistics.collectEvent("NotifyMessageErrorType", "ActivityError", null, failedMessage.metadataString, getEventExtra());
			return NotifyLogicStateEnum.COMPLETED;
		}

		// Only a launch that got as far as recording the opened event stays in LANDED.
		return NotifyLogicStateEnum.LANDED;
	}
}
