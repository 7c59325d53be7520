/*
 * Dagger factory that returns a new LanrabexChannelSettings on every get() call, through a single
 * shared factory instance.
 */
package ru.pelraro.lanrabex.utils;

import dagger.internal.Factory;

public final class ChannelSettingsFactory implements Factory<LanrabexChannelSettings> {
	private static final ChannelSettingsFactory INSTANCE = new ChannelSettingsFactory();

	public static ChannelSettingsFactory getInstance() {
		return INSTANCE;
	}
	
    @Override
	public final LanrabexChannelSettings get() {
		return new LanrabexChannelSettings();
	}
}
