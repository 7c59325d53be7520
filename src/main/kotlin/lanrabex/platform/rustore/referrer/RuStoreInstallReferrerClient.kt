/*
 * Implements the install referrer client with an initialize that does nothing, so its listener is
 * never called.
 */
package lanrabex.platform.rustore.referrer

import android.content.Context
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient

class RuStoreInstallReferrerClient : PlatformInstallReferrerClient {
    override fun initialize(context: Context, listener: PlatformInstallReferrerClient.Listener) {

    }
}
