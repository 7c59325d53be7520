/*
 * Drives a banner notification after it has landed. init keeps the state only while the app is in
 * the foreground and every banner icon's landing id resolves to an entry in the banner's landing
 * map; otherwise it falls back to WAITING_FOR_CONTENT_AND_EVENT. Icon-tap bus messages are
 * answered here: the tapped landing is opened through the inherited handleLanding, and the tapped
 * icon's open actions are then run. All other messages go to the superclass. Its COMPLETED result
 * is turned into WAITING_FOR_CONTENT_AND_EVENT, and a null result keeps the state at LANDED.
 */
package ru.pelraro.lanrabex.logic.state.banner;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import app.notify.landing.NotifyLandedState;
import ru.pelraro.lanrabex.api.AppStateTracker;
import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionExecutor;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBus;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

public class NotifyBannerStateLanded extends NotifyLandedState {

    /**
     * Landing types an icon tap may open; a tap whose landing has any other type is ignored and
     * handleMessage returns null for it.
     */
    public final static List<NotifyGcmMessage.Notification.Landing.LandingType> allowedLandings = Arrays.asList(
            NotifyGcmMessage.Notification.Landing.LandingType.DEEPLINK,
            NotifyGcmMessage.Notification.Landing.LandingType.WEBLINK,
            NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN
    );

    /**
     * Read only by init, to learn whether the app is in the foreground.
     */
    @NonNull
    public final Lazy<AppStateTracker> appStateTracker;

    public NotifyBannerStateLanded(@NonNull NotifyLogicData data,
                                   @NonNull Context context,
                                   @NonNull Lazy<MessageBus> messageBus,
                                   @NonNull Lazy<AppStateTracker> appStateTracker,
                                   @NonNull Lazy<EventManager> eventManager,
                                   @NonNull ActionExecutor actionExecutor,
                                   @NonNull NotifyRequestFactory actionFactory,
                                   @NonNull Lazy<NotifyApiSettings> apiSettings,
                                   @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, data, messageBus, eventManager, actionExecutor,
                actionFactory, context, apiSettings, networkManager);
        this.appStateTracker = appStateTracker;
    }

    @Override
    public void prepareLanding() {
    }

    @NonNull
    @Override
    public Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        // Both init and handleMessage resolve landing ids through this banner map, so an id
        // missing here counts as no landing.
        return data.getMessage().getBanner().getLandings();
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum init(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // A banner landed while the app is in the background goes back to waiting rather than
        // staying LANDED.
        if (!appStateTracker.get().getAppState().foreground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }

        // Every icon must resolve: with icons landing on "a" and "b" and a map holding only "a",
        // the loop stops at "b" and returns waiting. With no icons at all, a foreground app yields
        // LANDED.
        for (NotifyGcmMessage.Notification.Icon icon : data.getMessage().getBanner().getIcons()) {
            final NotifyGcmMessage.Notification.Landing landing = getLandings().get(icon.getLandingId());
            if (landing == null) {
                return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
            }
        }

        return NotifyLogicStateEnum.LANDED;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull final BusMessageType messageType, @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {
        if (messageType == BusMessageType.NOTIFY_MANAGER_ICON_ACTION) {
            // The tapped landing is identified by the "activity_id" string in the bundle argument.
            final Bundle bundle = MessageBusUtils.getArg(message, Bundle.class);
            final String activityId = bundle.getString("activity_id");
            NotifyLogicStateEnum state = null;
            // A missing or empty id skips all handling, and the method returns null.
            if (!TextUtils.isEmpty(activityId)) {
                final NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                if (landing != null && allowedLandings.contains(landing.getType())) {
                    state = handleLanding(landing);
                    // A null result from handleLanding means nothing was opened, so no icon
                    // actions run.
                    if (state != null) {
                        NotifyGcmMessage.Notification.Icon eventIcon = null;
                        // Only the first icon whose landing id matches the tapped id supplies the
                        // actions.
                        for (final NotifyGcmMessage.Notification.Icon icon : data.getMessage().getBanner().getIcons()) {
                            if (activityId.equals(icon.getLandingId())) {
                                eventIcon = icon;
                                break;
                            }
                        }

                        if (eventIcon != null) {
                            NotifyGcmMessage.Notification.Action[] actions = eventIcon.open_actions;
                            // A null action array is replaced by the shared empty array, so
                            // handleActions always receives a non-null array.
                            if (actions == null) {
                                actions = NotifyGcmMessage.EMPTY_ACTIONS;
                            }
                            handleActions(actions);
                        }
                    }
                    // After a tap the banner stays in LANDED rather than completing; any other
                    // non-null result from handleLanding is passed through unchanged.
                    if (state == NotifyLogicStateEnum.COMPLETED) {
                        state = NotifyLogicStateEnum.LANDED;
                    }
                }
            }
            // Null here means the tap was ignored: the id was empty, the landing was unknown or
            // not allowed, or handleLanding returned null.
            return state;
        }

        // For non-tap messages a COMPLETED result from the superclass sends the banner back to
        // waiting instead of finishing it.
        final NotifyLogicStateEnum state = super.handleMessage(messageType, message);
        if (state == NotifyLogicStateEnum.COMPLETED) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }

        if (state != null) {
            return state;
        }

        // Messages the superclass does not act on leave the state at LANDED.
        return NotifyLogicStateEnum.LANDED;
    }
}
