/*
 * Stand-in for the RuStore push SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. A device without the RuStore app is what it stands for.
 */
package ru.rustore.sdk.core.feature.model

sealed class FeatureAvailabilityResult {
    object Available : FeatureAvailabilityResult()

    class Unavailable(val cause: Throwable) : FeatureAvailabilityResult()
}
