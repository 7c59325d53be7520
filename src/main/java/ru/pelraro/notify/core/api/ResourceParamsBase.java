package ru.pelraro.notify.core.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;

/**
 * Application credentials, loaded once on first use.
 */
public abstract class ResourceParamsBase {

    private static final String TAG = "ResourceParams";

    protected final Context context;
    protected String name;
    protected String key;
    protected String serverId;

    private volatile boolean loaded;

    protected ResourceParamsBase(@NonNull Context context) {
        this.context = context;
    }

    protected abstract void loadFromResources();

    public void load() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    loadFromResources();
                    loaded = true;
                }
            }
        }
    }

    /**
     * Looks the value up as the given string resource, then as a string resource of that name in
     * the app's package, then as the Manifest meta-data under manifestKey.
     *
     * @param xmlName  the resource file the value is expected in, named in the log
     * @param optional false logs an error when the value is found nowhere
     */
    @Nullable
    protected String getFromResources(@StringRes int resId, @NonNull String xmlName, @NonNull String resName,
                                      @NonNull String manifestKey, boolean optional) {
        String value = context.getString(resId);
        if (TextUtils.isEmpty(value)) {
            int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            value = id == 0 ? null : context.getString(id);
        }
        if (TextUtils.isEmpty(value)) {
            value = Utils.getStringFromManifest(context, manifestKey);
        }
        if (TextUtils.isEmpty(value) && !optional) {
            FileLog.e(TAG, "%s must be set in %s.xml or in the Manifest as %s", resName, xmlName, manifestKey);
        }
        return value;
    }

    public String getName() {
        load();
        return name;
    }

    public String getServerId() {
        load();
        return serverId;
    }
}
