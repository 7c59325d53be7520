/*
 * Dagger factory that creates a new ActivityTracker from the provided context on each get, so each
 * call registers another set of lifecycle callbacks.
 */
package lifecycle;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityTrackerFactory implements Factory<ActivityTracker> {
  public final Provider<Context> contextProvider;

  public ActivityTrackerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ActivityTracker get() {
    return new ActivityTracker(contextProvider.get());
  }
}
