/*
 * Runs a suspending step against a HostApi and passes its outcome to a ResultCallback, either as a
 * wrapped value or as a three-element error list. runStore waits for the host to supply a result,
 * and runFlow awaits the host's value. In both, a StoreException becomes its three fields, and any
 * other throwable becomes its class name, its text, and a cause plus stack trace string.
 */
package datastore

import android.util.Log
import callbacks.ResultCallback
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import results.ResultWrapper

class StoreFlowLambda {

    suspend fun runStore(api: HostApi, callback: ResultCallback) {
        val result = runCatching {
            // If api is any other HostApi, the cast throws, and runCatching reports that through
            // the same error list.
            val host = api as HostApiImpl
            // waits until the host resumes the stored continuation
            suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                if (host.result == null) {
                    host.resultWaiter = continuation
                    COROUTINE_SUSPENDED
                } else {
                    Unit
                }
            }
            // Always wraps null; the host's result value itself is not passed on.
            ResultWrapper.wrap(null)
        }.getOrElse {
            if (it is StoreException)
                listOf(it.first, it.second, it.third)
            else
                listOf(it::class.java.simpleName,
                        it.toString(),
                        "Cause: ${it.cause}, Stacktrace: ${Log.getStackTraceString(it)}")
        }
        callback.complete(result)
    }

    suspend fun runFlow(api: HostApi, callback: ResultCallback) {
        val result = runCatching { ResultWrapper.wrap((api as HostApiImpl).await()) }.getOrElse {
            if (it is StoreException)
                listOf(it.first, it.second, it.third)
            else
                listOf(it::class.java.simpleName,
                        it.toString(),
                        "Cause: ${it.cause}, Stacktrace: ${Log.getStackTraceString(it)}")
        }
        callback.complete(result)
    }
}
