/*
 * Dagger factory that assembles an EventStorageImpl from six providers. Each get call builds a new
 * storage instance: context, database helper, uncaught-exception handler, start config and message
 * bus are resolved right away. The API settings are passed as a lazy handle instead. The database
 * helper is requested as a plain SQLiteOpenHelper, so whatever the graph binds to that type is
 * what the storage receives.
 */
package eventstorage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorageImpl;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.utils.components.MessageBus;

public final class EventStorageFactory implements Factory<EventStorageImpl> {
  public final Provider<Context> contextProvider;
  public final Provider<SQLiteOpenHelper> dbHelperProvider;
  public final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
  public final Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider;
  public final Provider<MessageBus> messageBusProvider;
  public final Provider<NotifyApiSettings> settingsProvider;

  public EventStorageFactory(
      Provider<Context> contextProvider,
      Provider<SQLiteOpenHelper> dbHelperProvider,
      Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider,
      Provider<ApplicationModule.ApplicationStartConfig> appConfigProvider,
      Provider<MessageBus> messageBusProvider,
      Provider<NotifyApiSettings> settingsProvider) {
    this.contextProvider = contextProvider;
    this.dbHelperProvider = dbHelperProvider;
    this.exceptionHandlerProvider = exceptionHandlerProvider;
    this.appConfigProvider = appConfigProvider;
    this.messageBusProvider = messageBusProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public EventStorageImpl get() {
    // DoubleCheck.lazy defers settingsProvider.get() until the storage first reads the settings,
    // then caches that value for this storage instance; every other provider is called once per
    // get here.
    return new EventStorageImpl(
        contextProvider.get(),
        dbHelperProvider.get(),
        exceptionHandlerProvider.get(),
        appConfigProvider.get(),
        messageBusProvider.get(),
        DoubleCheck.lazy(settingsProvider));
  }
}
