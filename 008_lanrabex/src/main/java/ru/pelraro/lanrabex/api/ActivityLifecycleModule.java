/*
 * Reports activity starts and stops to the library. Building an instance registers it with the
 * Application for activity lifecycle callbacks. Each start or stop is handed to
 * InternalFactory.post as a one-argument bus message that carries the Activity. All other
 * callbacks do nothing.
 */
package ru.pelraro.lanrabex.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import dagger.Module;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * Module for tracking activities lifecycle
 */
@Module
final class ActivityLifecycleModule implements Application.ActivityLifecycleCallbacks {
    @NonNull
    private final Context context;

    /**
     * Registration happens here, so each new instance adds one more callback to the Application.
     * Two instances would post every start and stop twice.
     */
    ActivityLifecycleModule(@NonNull Context context) {
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    // region Application.ActivityLifecycleCallbacks

    @Override
    public final void onActivityStarted(Activity activity) {
        // AppStateTracker handles this type by adding the activity to its set of started
        // activities.
        InternalFactory.post(context, MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, activity));
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // AppStateTracker handles this type by removing the activity, and schedules a background
        // check once none remain.
        InternalFactory.post(context, MessageBusUtils.createOneArg(BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED, activity));
    }

    /**
     * Only start and stop are needed to tell foreground from background, so these callbacks are
     * left empty.
     */
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    // endregion
}
