/*
 * Stand-in for the RuStore push SDK, which no registry here serves: only the members that
 * ru.pelraro.lanrabex calls. Push counts as available where the RuStore app is installed; push
 * tokens are made and kept on the device.
 */
package ru.rustore.sdk.core.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The outcome of a call, given to each listener once it is known. */
class Task<T> {
    private val done = CountDownLatch(1)
    private val listeners = mutableListOf<OnCompleteListener<T>>()
    private var result: T? = null
    private var error: Throwable? = null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        synchronized(this) {
            if (done.count > 0) {
                listeners.add(listener)
                return this
            }
        }
        notify(listener)
        return this
    }

    fun await(timeout: Long, unit: TimeUnit): T {
        if (!done.await(timeout, unit)) throw TimeoutException()
        error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    internal fun complete(value: T?, failure: Throwable?) {
        val waiting = synchronized(this) {
            result = value
            error = failure
            done.countDown()
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { notify(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun notify(listener: OnCompleteListener<T>) {
        val failure = error
        if (failure != null) listener.onFailure(failure) else listener.onSuccess(result as T)
    }
}
