/*
 * Reports activity starts and stops as named events and, when enabled, hooks fragment tracking
 * into every FragmentActivity created afterwards. The constructor reads two string resources as
 * booleans to switch each kind of tracking on, then registers itself with the Application. On each
 * FragmentActivity creation it attaches the shared FragmentTracker to that activity's support
 * fragment manager. Events go through NotificationFactory.collectEvent, using a name from
 * NamedComponent, then the activityNames map, then the simple class name.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.utils.events.NamedComponent;

/**
 * Tracks activity and fragment navigation
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Used both to read the tracking flags and to look up NotificationFactory for every event.
     */
    public final Context context;

    @Nullable
    public FragmentTracker fragmentTracker;

    /**
     * Fixed at construction, so changing the resource later has no effect on this instance.
     */
    public final boolean trackActivities;

    /**
     * Empty unless replaced, so by default names come only from NamedComponent or the simple class
     * name.
     */
    public Map<Class, String> activityNames = Collections.emptyMap();

    @Inject
    public ActivityTracker(@NonNull Context context) {
        this.context = context;

        trackActivities = isActivityTrackingEnabled();

        ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

        // When disabled fragmentTracker stays null, which onActivityCreated checks before touching
        // fragment managers.
        if (isFragmentTrackingEnabled()) {
            fragmentTracker = new FragmentTracker(context);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only activities created after this tracker was registered get fragment tracking; those
        // already alive are never hooked.
        if (activity instanceof FragmentActivity && fragmentTracker != null) {
            FragmentManager manager = ((FragmentActivity)activity).getSupportFragmentManager();
            // The true flag makes the callbacks recursive, so nested child fragments are reported
            // too.
            manager.registerFragmentLifecycleCallbacks(fragmentTracker, true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (trackActivities) {
            NotificationFactory.get(context).collectEvent("NotifyActivityStarted", getActivityName(activity));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (trackActivities) {
            NotificationFactory.get(context).collectEvent("NotifyActivityStopped", getActivityName(activity));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

    public final boolean isActivityTrackingEnabled() {
        // Boolean.valueOf yields true only for the text "true" in any letter case; any other
        // resource value disables tracking.
        return Boolean.valueOf(context.getString(R.string.lanrabex_tracking_activity));
    }

    public final boolean isFragmentTrackingEnabled() {
        return Boolean.valueOf(context.getString(R.string.lanrabex_tracking_fragment));
    }

    @NonNull
    public final String getActivityName(@NonNull Activity activity) {
        String name = null;
        // A NamedComponent always wins even if its getName returns null, in which case the map is
        // skipped and the simple class name is used.
        if (activity instanceof NamedComponent) {
            name = ((NamedComponent)activity).getName();
        } else if (activityNames.containsKey(activity.getClass())) {
            name = activityNames.get(activity.getClass());
        }

        if (name == null) {
            name = activity.getClass().getSimpleName();
        }

        return name;
    }

}
