/*
 * Stand-in for the RuStore push SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. A device without the RuStore app is what it stands for.
 */
package ru.rustore.sdk.pushclient.messaging.exception

open class RuStorePushClientException(message: String) : RuntimeException(message)
