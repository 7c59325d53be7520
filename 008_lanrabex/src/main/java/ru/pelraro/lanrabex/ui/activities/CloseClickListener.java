/*
 * Click handler for the close button. It marks the activity as acted on, so onDestroy posts no
 * close event. It then sends the same dismiss message as a back press, with both ids, and finishes
 * the activity.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.os.Bundle;
import android.view.View;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

final class CloseClickListener implements View.OnClickListener {

    final BaseLandingActivity activity;

    CloseClickListener(final BaseLandingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        activity.actionTaken = true;
        final Bundle bundle = new Bundle();
        bundle.putString("notification_id", activity.notificationId);
        bundle.putString("activity_id", activity.activityId);
        InternalFactory.post(activity, MessageBusUtils.createOneArg(BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, bundle));
        activity.finish();
    }
}
