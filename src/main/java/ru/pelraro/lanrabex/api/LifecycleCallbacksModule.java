/*
 * Turns Android activity start and stop callbacks into bus messages carrying the activity, which
 * the app-state tracker uses to count visible activities. It registers itself on construction, so
 * no separate setup call is needed. The other lifecycle callbacks do nothing.
 */
package ru.pelraro.lanrabex.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import dagger.Module;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

@Module
public final class LifecycleCallbacksModule implements Application.ActivityLifecycleCallbacks {

    private final Context context;

    /**
     * The context's application context must be an Application, or the cast that registers these
     * callbacks throws ClassCastException.
     */
    LifecycleCallbacksModule(@NonNull Context context) {
        this.context = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // do nothing
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Posted through InternalFactory using the stored context, with the activity as the single
        // argument.
        InternalFactory.post(context, MessageBusUtils.createOneArg(
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, activity));
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // do nothing
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // do nothing
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Mirrors onActivityStarted; the tracker removes this activity from its started set when
        // it handles this message.
        InternalFactory.post(context, MessageBusUtils.createOneArg(
                BusMessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED, activity));
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // do nothing
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // do nothing
    }
}
