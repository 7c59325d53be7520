package ru.pelraro.lanrabex.utils.events;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

/**
 * Registers itself with the application when constructed, so every instance created adds another
 * set of callbacks and reports each activity event again.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @NonNull
    private final Context context;
    private final boolean activityTrackingEnabled;

    @Nullable
    public FragmentEventTracker fragmentTracker;
    public Map<Class, String> classNames = Collections.emptyMap();

    @Inject
    public ActivityLifecycleTracker(@NonNull Context context) {
        this.context = context;
        // Boolean.valueOf is true only for "true" in any letter case; any other resource value
        // turns activity events off.
        activityTrackingEnabled = Boolean.valueOf(this.context.getString(R.string.lanrabex_tracking_activity));
        ((Application) this.context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

        // Decided once at construction. When off, fragmentTracker stays null, and activities
        // created before this tracker never get fragment callbacks.
        if (Boolean.valueOf(this.context.getString(R.string.lanrabex_tracking_fragment))) {
            this.fragmentTracker = new FragmentEventTracker(context);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only FragmentActivity exposes the support fragment manager. Passing true also reports
        // nested child fragments.
        if (this.fragmentTracker != null && activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(this.fragmentTracker, true);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.activityTrackingEnabled) {
            NotificationFactory.get(this.context).collectEvent("NotifyActivityStarted", getName(activity));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (this.activityTrackingEnabled) {
            NotificationFactory.get(this.context).collectEvent("NotifyActivityStopped", getName(activity));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Name order is NamedComponent, then the classNames entry, then the simple class name. A null
     * from either of the first two falls through to the class name.
     */
    private String getName(Activity activity) {
        String name = null;
        if (activity instanceof NamedComponent) {
            name = ((NamedComponent) activity).getName();
        } else if (this.classNames.containsKey(activity.getClass())) {
            name = this.classNames.get(activity.getClass());
        }

        if (name == null) {
            name = activity.getClass().getSimpleName();
        }

        return name;
    }
}
