/*
 * On click, marks the landing as closed, posts a dismiss message carrying the landing bundle, then
 * finishes the activity.
 */
package torbenix;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ru.pelraro.lanrabex.ui.activities.BaseLandingActivity;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Close landing on dismiss click.
 */
public class DismissClickListener implements View.OnClickListener {

    /**
     * Cast to AppCompatActivity when finishing, so the landing must be one or the click throws
     * ClassCastException.
     */
    public final BaseLandingActivity activity;

    public DismissClickListener(BaseLandingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Marked closed before the bundle is built and the activity finished.
        activity.markAlreadyClosed();

        InternalFactory.post(activity, MessageBusUtils.createOneArg(
                BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                activity.createLandingBundle()));

        ((AppCompatActivity)activity).finish();
    }

}
