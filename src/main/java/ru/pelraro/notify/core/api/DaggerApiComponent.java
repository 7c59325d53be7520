/*
 * Builds the ApiComponent graph from one ApplicationModule. Each service is wrapped in
 * DoubleCheck.provider, so its constructor runs at most once, on the first getter call, and later
 * calls return that instance. The providers call the module's methods directly, so a service takes
 * the context at its first use, not when the graph is built. getBus has no provider of its own and
 * reaches the bus through the ApiManagerImpl.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.accounts.SimCardReaderImpl;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.storage.LocationProviderImpl;
import ru.pelraro.notify.core.storage.LockManager;
import ru.pelraro.notify.core.storage.LockManagerImpl;
import ru.pelraro.notify.core.utils.SessionIdGenerator;
import ru.pelraro.notify.core.utils.SessionIdGeneratorImpl_Factory;
import ru.pelraro.notify.core.utils.components.MessageBus;

/**
 * The ApiComponent graph: one instance of each service, made on first use.
 */
public final class DaggerApiComponent implements ApiComponent {
  private final Provider<ApiManagerImpl> apiManagerProvider;

  private final Provider<SessionIdGenerator> sessionIdGeneratorProvider;

  private final Provider<AlarmManager> alarmManagerProvider;

  private final Provider<LockManager> lockManagerProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<SimCardReader> simCardReaderProvider;

  private DaggerApiComponent(final ApplicationModule module) {
    // Building ApiManagerImpl starts its worker thread, so this lazy wrapper keeps the thread from
    // starting until get or getBus is first called.
    this.apiManagerProvider = DoubleCheck.provider(new Provider<ApiManagerImpl>() {
      @Override
      public ApiManagerImpl get() {
        return new ApiManagerImpl(module.provideStartConfig(), module.provideNotifyPolicyConfig(),
                module.provideThreadUncaughtExceptionHandler());
      }
    });
    this.sessionIdGeneratorProvider = DoubleCheck.provider((Provider) SessionIdGeneratorImpl_Factory.create());
    this.alarmManagerProvider = DoubleCheck.provider(new Provider<AlarmManager>() {
      @Override
      public AlarmManager get() {
        // The context is read from the module at this moment, so setContext must already have run.
        // DoubleCheck then keeps the instance built with it for the life of the graph; the same
        // holds for the lock, location and SIM services below.
        return new AlarmManagerImpl(module.provideContext(), module.provideNotifyPolicyConfig());
      }
    });
    this.lockManagerProvider = DoubleCheck.provider(new Provider<LockManager>() {
      @Override
      public LockManager get() {
        return new LockManagerImpl(module.provideContext());
      }
    });
    this.locationProvider = DoubleCheck.provider(new Provider<LocationProvider>() {
      @Override
      public LocationProvider get() {
        return new LocationProviderImpl(module.provideContext());
      }
    });
    this.simCardReaderProvider = DoubleCheck.provider(new Provider<SimCardReader>() {
      @Override
      public SimCardReader get() {
        return new SimCardReaderImpl(module.provideContext());
      }
    });
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public ApiManager get() {
    return apiManagerProvider.get();
  }

  @Override
  public MessageBus getBus() {
    // Calling getBus first also creates the ApiManagerImpl and starts its thread, since both go
    // through one provider.
    return apiManagerProvider.get().getBus();
  }

  @Override
  public SessionIdGenerator getSessionIdGenerator() {
    return sessionIdGeneratorProvider.get();
  }

  @Override
  public AlarmManager getAlarmManager() {
    return alarmManagerProvider.get();
  }

  @Override
  public LockManager getLock() {
    return lockManagerProvider.get();
  }

  @Override
  public LocationProvider getLocation() {
    return locationProvider.get();
  }

  @Override
  public SimCardReader getSimCardReader() {
    return simCardReaderProvider.get();
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null module is rejected at once rather than at build.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public ApiComponent build() {
      // Fails if applicationModule was never called, since the graph has no default module.
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      return new DaggerApiComponent(applicationModule);
    }
  }
}
