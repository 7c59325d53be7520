/*
 * Exposes the process-wide library services, one shared instance of each. DaggerApiComponent
 * builds them from a single ApplicationModule.
 */
package ru.pelraro.notify.core.api;

import javax.inject.Singleton;

import dagger.Component;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * The process-wide services of the library.
 */
@Singleton
@Component(modules = ApplicationModule.class)
public interface ApiComponent {
    ApiManager get();

    /**
     * The bus belongs to the ApiManager, so messages on it are handled on that manager's worker
     * thread.
     */
    MessageBus getBus();

    SessionIdGenerator getSessionIdGenerator();

    AlarmManager getAlarmManager();

    LockManager getLock();

    LocationProvider getLocation();

    SimCardReader getSimCardReader();
}
