/*
 * A coroutine that owns the BufferedChannel its sends go into. Whenever it completes, normally or
 * by failure, init closes that channel with the completion cause, so receivers finish.
 * FailedResult and ClosedResult are the values a refused send returns.
 */
package channels

import channel.BufferedChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi

open class FailedResult

class ClosedResult(val cause: Throwable?) : FailedResult()

@OptIn(InternalCoroutinesApi::class)
class ProducerCoroutine<E>(context: CoroutineContext, val channel: BufferedChannel<E>) : AbstractCoroutine<Unit>(context, true, true) {

    init {
        invokeOnCompletion { channel.close(it) }
    }

    fun trySend(element: E) = channel.trySend(element)

    fun invokeOnClose(handler: (Throwable?) -> Unit) = channel.invokeOnClose(handler)
}
