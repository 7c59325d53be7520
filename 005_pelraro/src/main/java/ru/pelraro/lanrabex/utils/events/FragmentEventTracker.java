package ru.pelraro.lanrabex.utils.events;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationFactory;

/**
 * Only attach and detach are reported; the other fragment callbacks keep their no-op defaults.
 */
public final class FragmentEventTracker extends FragmentManager.FragmentLifecycleCallbacks {

    @NonNull
    private final Context context;
    public Map<Class, String> classNames = Collections.emptyMap();

    public FragmentEventTracker(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull Context context) {
        // Uses the context handed to the attach callback, not the stored one.
        NotificationFactory.get(context).collectEvent("NotifyFragmentAttached", getName(fragment));
    }

    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
        NotificationFactory.get(this.context).collectEvent("NotifyFragmentDetached", getName(fragment));
    }

    /**
     * Unlike the activity tracker, the fragment tag is tried before the class name. An empty name,
     * not only a null one, ends in the simple class name.
     */
    private String getName(Fragment fragment) {
        String name;
        if (fragment instanceof NamedComponent) {
            name = ((NamedComponent) fragment).getName();
        } else if (this.classNames.containsKey(fragment.getClass())) {
            name = this.classNames.get(fragment.getClass());
        } else {
            name = fragment.getTag();
        }

        if (TextUtils.isEmpty(name)) {
            name = fragment.getClass().getSimpleName();
        }

        return name;
    }
}
