/*
 * Builds channels from a capacity code and an overflow policy, and lets a producer coroutine
 * suspend until its channel closes and then run a close action. createChannel turns each code into
 * either a BufferedChannel or a ConflatedBufferedChannel, depending on whether the overflow policy
 * is SUSPEND. awaitClose registers a close handler that resumes its own suspended call, and runs
 * the action whether the wait ends normally or by exception.
 */
package channel

import channels.FailedResult
import channels.ProducerCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.BufferOverflow
import windowlayout.CloseAction

public object ChannelFactory {

    @JvmField
    public val failed: FailedResult = FailedResult()

    // capacity codes: -2 buffered default, -1 conflated, 0 rendezvous, Int.MAX_VALUE unlimited
    public fun <E : Any?> createChannel(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): BufferedChannel<E> {
        return when(capacity) {
            -2 -> if(onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.Factory.CHANNEL_DEFAULT_CAPACITY) else ConflatedBufferedChannel(1, onBufferOverflow)
            -1 -> if(onBufferOverflow == BufferOverflow.SUSPEND) ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST) else throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
            Int.MAX_VALUE -> BufferedChannel(Int.MAX_VALUE)
            0 -> if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(0) else ConflatedBufferedChannel(1, onBufferOverflow)
            else -> if(onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(capacity) else ConflatedBufferedChannel(capacity, onBufferOverflow)
        }
    }
}


public suspend fun ProducerCoroutine<*>.awaitClose(block: CloseAction) {
    // The receiver must be the Job of the calling coroutine, so a call from any other coroutine
    // fails with IllegalStateException before anything is registered.
    if(kotlin.coroutines.coroutineContext[Job] !== this) error("awaitClose() can only be invoked from the producer context")
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose { cont.resume(Unit) }
        }
    } catch (throwable: Throwable) {
        // On cancellation or any other failure while waiting, the close action still runs before
        // the throwable is rethrown.
        block.invoke()
        throw throwable
    }
    block.invoke()
}
