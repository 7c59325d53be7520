package ru.pelraro.notify.core.api;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import ru.pelraro.notify.core.utils.AlarmReceiver;

public class AlarmManagerImpl implements AlarmManager {

    public final Context context;

    public final ApplicationModule.NetworkPolicyConfig networkPolicyConfig;

    @Inject
    public AlarmManagerImpl(@NonNull Context context, @NonNull ApplicationModule.NetworkPolicyConfig networkPolicyConfig) {
        this.context = context;
        this.networkPolicyConfig = networkPolicyConfig;
    }

    @Override
    public AlarmReceiver.AlarmBuilder createBuilder() {
        // The flag is true only when background awake mode is DISABLED. The mode is read on each
        // call, so a policy change applies to the next builder.
        return AlarmReceiver.create(context, networkPolicyConfig.getBackgroundAwakeMode() == BackgroundAwakeMode.DISABLED);
    }

    @Override
    public void cancelAll() {
        // Passes false regardless of the current policy mode.
        AlarmReceiver.create(context, false).cancel();
    }
}
