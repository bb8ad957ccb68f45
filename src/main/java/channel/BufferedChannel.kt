/*
 * Wraps a kotlinx channel so that receiving goes through ReceiveChannel delegation and sending
 * goes only through trySend. trySend maps the library's ChannelResult to Unit on success, to a
 * ClosedResult carrying the close cause once the channel is closed, and to ChannelFactory.failed
 * when the element is refused. A full buffer, or a rendezvous channel with no receiver waiting, is
 * refused this way.
 */
package channel

import channels.ClosedResult
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ReceiveChannel

object Channel {
    object Factory {
        const val CHANNEL_DEFAULT_CAPACITY = 64
    }
}

open class BufferedChannel<E> private constructor(private val channel: kotlinx.coroutines.channels.Channel<E>) :
    ReceiveChannel<E> by channel {

    constructor(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND) :
        this(kotlinx.coroutines.channels.Channel(capacity, onBufferOverflow))

    fun trySend(element: E): Any = channel.trySend(element).let {
        if (it.isSuccess) Unit else if (it.isClosed) ClosedResult(it.exceptionOrNull()) else ChannelFactory.failed
    }

    fun close(cause: Throwable?) = channel.close(cause)

    fun invokeOnClose(handler: (Throwable?) -> Unit) = channel.invokeOnClose(handler)
}

class ConflatedBufferedChannel<E>(capacity: Int, onBufferOverflow: BufferOverflow) :
    BufferedChannel<E>(capacity, onBufferOverflow)
