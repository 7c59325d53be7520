/*
 * Enum of six constants naming display availability outcomes, from OK through UNKNOWN.
 */
package ru.pelraro.lanrabex.storage;

public enum DisplayAvailability
{
	OK,
	REQUIRED_BACKGROUND,
	REQUIRED_FOREGROUND,
	BACKGROUND_TIME_INVALID,
	FOREGROUND_TIME_INVALID,
	UNKNOWN;
}
