/*
 * Click handler for a landing's dismiss control. It marks the activity closed in its field and
 * intent, posts DISMISS_ACTION with the landing's bundle, then finishes the activity.
 */
package ru.pelraro.lanrabex.ui.activities;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

final class DismissClickListener implements View.OnClickListener {
    @NonNull
    private final BaseLandingActivity activity;

    DismissClickListener(@NonNull BaseLandingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Setting the flag before finish() keeps onDestroy from also posting LANDING_CLOSED.
        activity.landingClosed = true;

        Intent intent = activity.getIntent();
        if (intent == null) {
            intent = new Intent(activity.getBaseContext(), BaseLandingActivity.class);
        }
        intent.putExtra("landing_already_close", true);
        activity.setIntent(intent);

        InternalFactory.post(activity, MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION, activity.createNotificationBundle()));
        activity.finish();
    }
}
