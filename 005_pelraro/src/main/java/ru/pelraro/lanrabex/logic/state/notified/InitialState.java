/*
 * Decides the first step for a newly received notification. If the message has a ttl that the
 * settings reject, it reports an expiry event once. Then, unless the checker says to keep the
 * message, it cancels the bar notification and ends with COMPLETED. Otherwise a feature flag picks
 * PRE_SHOW or WAITING_FOR_CONTENT, and bus messages are ignored.
 */
package ru.pelraro.lanrabex.logic.state.notified;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.ExpiredNotificationChecker;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.ui.notifications.NotificationBarManager;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class InitialState extends NotifyLogicState {
	/**
	 * Created in the constructor with this state passed in; handleStateChange reads its data,
	 * settings, eventManager and state fields while checking expiry.
	 */
	private final ExpiredNotificationChecker helper;

	public InitialState(@NonNull NotifyLogicData pushLogicData,
						@NonNull Lazy<MessageBus> messageBus,
						@NonNull Lazy<NotifyApiSettings> settings,
						@NonNull Lazy<EventManager> statistics,
						@NonNull Lazy<NotificationBarManager> notificationBarManager,
						@NonNull Lazy<NetworkManager> networkManager) {
		super(NotifyLogicStateEnum.INITIAL, pushLogicData, messageBus, settings, networkManager);
		helper = new ExpiredNotificationChecker(
				pushLogicData,
				settings,
				statistics,
				notificationBarManager,
				this
		);
	}

	@Override
	@NonNull
	public final NotifyLogicStateEnum handleStateChange(@Nullable NotifyLogicStateEnum currentState) throws NotifyGcmMessage.IllegalContentException {
		// A message without a ttl never counts as expired; with a ttl, it is expired only when
		// validateServerTTL returns false for its issue_time and ttl.
		final NotifyGcmMessage gcmMessage = helper.data.getMessage();
		final boolean expired = gcmMessage.ttl != null
				&& !helper.settings.get().validateServerTTL(gcmMessage.issue_time, gcmMessage.ttl.longValue());
		if (expired) {
			FileLog.d("NotifyPushStateBase", "Notification has been expired by ttl when show notification");
			// the expiration event is reported only once per notification
			if (!helper.data.ttlExpiredSend) {
				final EventManager statistics = helper.eventManager.get();
				// The event is tagged with the stored state, so a missing state is filled in as
				// INITIAL and stays saved in the data.
				if (helper.data.state == null) {
					helper.data.state = NotifyLogicStateEnum.INITIAL;
				}
				final NotifyLogicStateEnum state = helper.data.state;
				final Map params = helper.state.getEventParams();
				final NotifyGcmMessage expiredMessage = helper.data.getMessage();
				// The metadata text is built lazily and cached on the message, so later events
				// reuse the same string.
				if (expiredMessage.metadataString == null && expiredMessage.metadata != null) {
					expiredMessage.metadataString = expiredMessage.metadata.toString();
				}
				statistics.collectEvent("NotifyMessageExpiredTtl", state, params, expiredMessage.metadataString, helper.state.getEventExtra());
				// The flag is set only after collectEvent returns, so if collecting throws, a
				// later pass may try again.
				helper.data.ttlExpiredSend = true;
			}
			// An expired message that the checker keeps falls through to the normal transition
			// below instead of ending.
			if (!helper.shouldKeepExpired()) {
				helper.notificationBarManager.get().cancel(helper.data.getKey());
				return NotifyLogicStateEnum.COMPLETED;
			}
		}
		// With the flag on the flow goes straight to PRE_SHOW; with it off it first waits for
		// content.
		return settings.get().isFeatureEnabled("notify_restrict_background_optimization")
				? NotifyLogicStateEnum.PRE_SHOW
				: NotifyLogicStateEnum.WAITING_FOR_CONTENT;
	}

	@Nullable
	@Override
	public final NotifyLogicStateEnum handleBusMessage(@NonNull BusMessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
		// Returns null for every bus message, so no bus message moves the flow out of this state.
		return null;
	}
}
