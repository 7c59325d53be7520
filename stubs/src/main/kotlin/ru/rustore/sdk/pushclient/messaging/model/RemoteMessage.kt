/*
 * Stand-in for the RuStore push SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. Push counts as available where the RuStore app is installed; push
 * tokens are made and kept on the device.
 */
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val data: Map<String, String>)
