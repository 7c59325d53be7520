/*
 * Reports each fragment attach and detach as a named event through
 * NotificationFactory.collectEvent. The name comes from NamedComponent first, then the
 * fragmentNames map, then the fragment tag, falling back to the simple class name.
 */
package lifecycle;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.utils.events.NamedComponent;

public class FragmentTracker extends FragmentManager.FragmentLifecycleCallbacks {

    public final Context context;

    /**
     * Empty unless replaced, so untagged fragments that are not NamedComponent are reported by
     * simple class name.
     */
    public Map<Class, String> fragmentNames = Collections.emptyMap();

    public FragmentTracker(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onFragmentAttached(@NonNull FragmentManager fm,
            @NonNull Fragment f,
            @NonNull Context context) {
        // This uses the callback's context parameter, which shadows the field, while
        // onFragmentDetached uses the stored field.
        NotificationFactory.get(context).collectEvent("NotifyFragmentAttached", getFragmentName(f));
    }

    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
        NotificationFactory.get(context).collectEvent("NotifyFragmentDetached", getFragmentName(f));
    }

    @NonNull
    public final String getFragmentName(@NonNull Fragment f) {
        String name;
        if (f instanceof NamedComponent) {
            name = ((NamedComponent)f).getName();
        } else if (fragmentNames.containsKey(f.getClass())) {
            name = fragmentNames.get(f.getClass());
        } else {
            // The tag is used only when neither NamedComponent nor the map supplied a name;
            // fragments added without a tag give null here.
            name = f.getTag();
        }

        // TextUtils.isEmpty catches both null and "", so an empty name from any of the three
        // sources falls back to the class name.
        if (TextUtils.isEmpty(name)) {
            name = f.getClass().getSimpleName();
        }
        return name;
    }

}
