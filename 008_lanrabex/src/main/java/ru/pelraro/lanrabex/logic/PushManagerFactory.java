/*
 * Dagger factory that creates a new NotifyPushManager on every get() call from a
 * NotificationManager provider and a NotifyInAppManager provider, and create is the only way to
 * obtain it.
 */
package ru.pelraro.lanrabex.logic;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.factory.NotifyInAppManager;
import ru.pelraro.lanrabex.factory.NotificationManager;

public final class PushManagerFactory implements Factory<NotifyPushManager> {
	private final Provider<NotificationManager> registryProvider;
	private final Provider<NotifyInAppManager> starterProvider;

	private PushManagerFactory(final Provider<NotificationManager> registryProvider, final Provider<NotifyInAppManager> starterProvider) {
		this.registryProvider = registryProvider;
		this.starterProvider = starterProvider;
	}

	@Override
	public final NotifyPushManager get() {
		// Both providers are called right away, in constructor order, with no lazy wrapping.
		return new NotifyPushManager(
				this.registryProvider.get(),
				this.starterProvider.get()
		);
	}

	public static PushManagerFactory create(final Provider<NotificationManager> registryProvider, final Provider<NotifyInAppManager> starterProvider) {
		return new PushManagerFactory(registryProvider, starterProvider);
	}
}
