/*
 * Stand-in for the RuStore push SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. Push counts as available where the RuStore app is installed; push
 * tokens are made and kept on the device.
 */
package ru.rustore.sdk.pushclient

import android.content.Context
import android.content.pm.PackageManager
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import java.util.UUID

/** Push is available where the RuStore app is installed; the token lives until it is deleted. */
object RuStorePushClient {
    private const val RUSTORE_PACKAGE = "ru.vk.store"

    @Volatile
    private var token: String? = null

    fun checkPushAvailability(context: Context): Task<FeatureAvailabilityResult> {
        val result = try {
            context.packageManager.getPackageInfo(RUSTORE_PACKAGE, 0)
            FeatureAvailabilityResult.Available
        } catch (e: PackageManager.NameNotFoundException) {
            FeatureAvailabilityResult.Unavailable(RuStorePushClientException("RuStore is not installed"))
        }
        return Task<FeatureAvailabilityResult>().also { it.complete(result, null) }
    }

    fun getToken(): Task<String> {
        val value = synchronized(this) {
            token ?: UUID.randomUUID().toString().also { token = it }
        }
        return Task<String>().also { it.complete(value, null) }
    }

    fun deleteToken(): Task<Unit> {
        token = null
        return Task<Unit>().also { it.complete(Unit, null) }
    }
}
