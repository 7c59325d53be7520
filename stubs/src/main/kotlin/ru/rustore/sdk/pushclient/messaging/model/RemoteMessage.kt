/*
 * Stand-in for the RuStore push SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. A device without the RuStore app is what it stands for.
 */
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val data: Map<String, String>)
