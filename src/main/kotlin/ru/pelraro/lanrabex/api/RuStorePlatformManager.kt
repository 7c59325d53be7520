/*
 * Provides the RuStore implementation of PlatformManager as a lazily created singleton.
 * Availability is checked by starting the SDK's push availability task and waiting briefly for
 * AvailabilityListener to record the result, and getStatus builds on that check. Token requests
 * are asynchronous, and their results reach the caller through TokenResultListener. enable
 * switches on the component that receives push messages.
 */
package ru.pelraro.lanrabex.api

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.Keep
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import lanrabex.platform.rustore.referrer.RuStoreInstallReferrerClient
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.OnCompleteListener
import ru.rustore.sdk.pushclient.RuStorePushClient

@Keep
class RuStorePlatformManager private constructor() : PlatformManager {
    private var reason = ""

    override fun getId(context: Context): String? = null
    override fun getStatus(context: Context): String = if (!isPlatformAvailable(context)) reason else "Platform available"
    override fun getName(): String = "rustore"
    override fun getInstallReferrerClient(): PlatformInstallReferrerClient = RuStoreInstallReferrerClient()

    /**
     * The result is false unless onSuccess reported Available before the flag is read, so a
     * failure or an Unavailable result both give false. The call blocks the calling thread for up
     * to 100 ms.
     */
    override fun isPlatformAvailable(context: Context): Boolean {
        return AvailabilityListener().also { listener ->
            RuStorePushClient.checkPushAvailability(context)
                .addOnCompleteListener(listener)
                .await(100, TimeUnit.MILLISECONDS)
        }.isAvailable
    }

    override fun getAdvertisingId(context: Context): String? = null

    override fun getToken(context: Context, scope: String, listener: PlatformManager.OnResultListener<String>) {
        val onCompleteListener = TokenResultListener(listener)
        RuStorePushClient.getToken().addOnCompleteListener(onCompleteListener)
    }

    override fun deleteToken(context: Context) {
        RuStorePushClient.deleteToken()
    }

    /**
     * Marks the RuStoreMessageHandlerService component as enabled in the package manager, and
     * DONT_KILL_APP keeps the running app process alive during the change.
     */
    override fun enable(context: Context) {
        val receiver = ComponentName(context, RuStoreMessageHandlerService::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    inner class AvailabilityListener : OnCompleteListener<FeatureAvailabilityResult> {
        var isAvailable = false
            private set

        override fun onSuccess(result: FeatureAvailabilityResult) {
            isAvailable = when (result) {
                FeatureAvailabilityResult.Available -> true
                is FeatureAvailabilityResult.Unavailable -> false
            }
        }

        override fun onFailure(throwable: Throwable) {
            Log.w("lanrabex", "Failed to check is RuStore push feature is available")
        }
    }

    @Keep
    companion object {
        /**
         * Volatile, so a thread taking the read outside the lock sees a fully constructed
         * instance.
         */
        @Volatile
        private var manager: RuStorePlatformManager? = null

        @JvmStatic
        val instance: RuStorePlatformManager
            get() = manager ?: synchronized(RuStorePlatformManager::class.java) {
                manager ?: RuStorePlatformManager().also(fun(value: RuStorePlatformManager) {
                    manager = value
                })
            }
    }
}
