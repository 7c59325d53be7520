/*
 * Dagger factory that builds a new InstallReferrerComponent on each get. Context and API settings
 * are resolved immediately.
 */
package utils;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.EventManager;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.utils.InstallReferrerComponent;

public final class InstallReferrerComponentFactory implements Factory<InstallReferrerComponent> {
  public final Provider<Context> contextProvider;
  public final Provider<NotifyApiSettings> settingsProvider;
  public final Provider<EventManager> eventManagerProvider;

  public InstallReferrerComponentFactory(
      Provider<Context> contextProvider,
      Provider<NotifyApiSettings> settingsProvider,
      Provider<EventManager> eventManagerProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.eventManagerProvider = eventManagerProvider;
  }

  @Override
  public InstallReferrerComponent get() {
    // The event manager is wrapped in DoubleCheck.lazy, so its provider runs only when the
    // component first uses it, and at most once per component.
    return new InstallReferrerComponent(
        contextProvider.get(),
        settingsProvider.get(),
        DoubleCheck.lazy(eventManagerProvider));
  }
}
