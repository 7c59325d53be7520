/*
 * Adapts the push SDK's token callbacks to the platform result listener, passing a success through
 * and turning a failure into a new Exception that keeps only the message.
 */
package ru.pelraro.lanrabex.api

import ru.rustore.sdk.core.tasks.OnCompleteListener

internal class TokenResultListener(
    private val listener: PlatformManager.OnResultListener<String>
) : OnCompleteListener<String> {
    override fun onSuccess(result: String) {
        listener.onSuccess(result)
    }

    override fun onFailure(throwable: Throwable) {
        listener.onFailed(Exception(throwable.message))
    }
}
