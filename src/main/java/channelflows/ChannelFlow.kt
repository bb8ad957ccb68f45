/*
 * Turns a producer block into a cold flow. Each collect opens a coroutine scope and hands the
 * scope, the collector and this flow to StoreSuspendLambda.collectToChannel; the tests expect the
 * values the block sends to be emitted in order. CoroutineBlock runs either that block on a given
 * producer or the store actor's consumer loop, chosen by id.
 */
package channelflows

import channels.ProducerCoroutine
import datastore.*
import kotlin.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.*

class ChannelFlow<T>(
    val block: suspend (ProducerCoroutine<T>) -> Unit,
    val context: CoroutineContext = EmptyCoroutineContext,
    val capacity: Int = -3,
    val onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = coroutineScope {
        StoreSuspendLambda().collectToChannel(this, collector as FlowCollector<Any?>, this@ChannelFlow as ChannelFlow<Any?>)
    }
}

// id 0: a channel flow's block, run by its producer; id 8: the store actor's consumer loop
class CoroutineBlock(val target: Any?, continuation: Continuation<Any?>?, val id: Int) : suspend (Any?) -> Unit {
    override suspend fun invoke(receiver: Any?) {
        if (id == 0) return (target as ChannelFlow<Any?>).block(receiver as ProducerCoroutine<Any?>)
        val actor = target as StoreActor
        // Consumes one message per pass and stops once the decremented counter reaches zero: with
        // the counter at 2 it handles two messages, then returns.
        do actor.consume(actor.messageQueue.receive() as UpdateMessage)
        while (actor.remainingMessages.value.decrementAndGet() != 0)
    }
}
