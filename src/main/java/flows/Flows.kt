/*
 * Flow helpers: emitAllImpl drains a producer's channel into a collector, CompletionFlow attaches
 * an onCompletion action to upstream, and ThrowingCollector fails on every emit.
 */
package flows

import channels.ProducerCoroutine
import kotlinx.coroutines.flow.*

suspend fun <T> emitAllImpl(collector: FlowCollector<T>, producer: ProducerCoroutine<T>, consume: Boolean) {
    // With consume, emitAll cancels the channel when collection ends; the plain loop leaves it
    // open.
    if (consume) collector.emitAll(producer.channel) else for (element in producer.channel) collector.emit(element)
}

class CompletionFlow<T>(val upstream: Flow<T>, val action: suspend FlowCollector<T>.(Throwable?) -> Unit) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = upstream.onCompletion(action).collect(collector)
}

class ThrowingCollector(val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw error
}
