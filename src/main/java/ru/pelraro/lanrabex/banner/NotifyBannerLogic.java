/*
 * Ties stored message data to banner states. BannerNotifyLogic builds each state, and the
 * inherited BaseNotifyLogic runs the switching between them.
 */
package ru.pelraro.lanrabex.banner;

import androidx.annotation.NonNull;

import app.notify.NotificationComponent;
import ru.pelraro.lanrabex.logic.BannerNotifyLogic;
import ru.pelraro.lanrabex.logic.BaseNotifyLogic;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class NotifyBannerLogic extends BaseNotifyLogic {

    /**
     * Binds the shared switch logic to the banner states of BannerNotifyLogic.
     */
    public NotifyBannerLogic(@NonNull NotifyLogicData data, @NonNull NotificationComponent component) {
        super(new BannerNotifyLogic(component), data, component);
    }
}
