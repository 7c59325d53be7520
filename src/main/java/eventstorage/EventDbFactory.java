/*
 * Dagger factory that builds a new EventDbHelper from the provider's context on every get call; it
 * caches nothing, so each call returns a distinct helper.
 */
package eventstorage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.storage.eventsdb.EventDbHelper;

public final class EventDbFactory implements Factory<EventDbHelper> {
  public final Provider<Context> contextProvider;

  public EventDbFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventDbHelper get() {
    return new EventDbHelper(contextProvider.get());
  }
}
