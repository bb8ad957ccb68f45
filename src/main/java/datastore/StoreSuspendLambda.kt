/*
 * Holds suspending helpers for a data store and for layout tracking. They read a value and report
 * it as a result or error list, bridge a ChannelFlow through a producer coroutine, store an
 * encoded list, and keep a layout listener registered until its producer closes. storeCollect
 * first reads a starting State in the store's scope and emits it. It then chains wrappers over the
 * state flow and collects the updates. storeUpdate puts an UpdateMessage on the actor's queue and
 * suspends on its deferred until the transformed value arrives.
 */
package datastore

import android.app.Activity
import android.util.Log
import atomics.AtomicCounter
import callbacks.ResultCallback
import channelflows.ChannelFlow
import channelflows.CoroutineBlock
import channel.BufferedChannel
import channel.ChannelFactory
import channels.ClosedResult
import channels.FailedResult
import channels.ProducerCoroutine
import channel.awaitClose
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import coroutines.foldCopies
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import datastore.Data
import datastore.DataStoreImpl
import datastore.Final
import datastore.ObservedState
import datastore.ReadException
import datastore.State
import datastore.StoreBlock
import datastore.StoreCompletion
import datastore.StorePredicate
import datastore.UnInitialized
import datastore.UpdateMessage
import kotlinx.coroutines.channels.ClosedSendChannelException
import executors.CallbackExecutor
import flows.CompletionFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import flows.ThrowingCollector
import flows.emitAllImpl
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import listeners.LayoutListener
import preferences.PreferencesBlock
import preferences.PreferencesPlugin
import readers.Reader
import results.ResultWrapper
import transforms.TransformedFlow
import windowbackend.LayoutBackend
import windowlayout.CloseAction
import windowlayout.LayoutTracker

class StoreSuspendLambda {

    suspend fun readAndReport(reader: Reader, input: Input, output: ResultCallback) {
        // Errors use the same three-element list format as StoreFlowLambda, so callers get one
        // result shape for every failure.
        val result = runCatching { ResultWrapper.wrap(reader.read(input)) }.getOrElse {
            if (it is StoreException)
                listOf(it.first, it.second, it.third)
            else
                listOf(it::class.java.simpleName,
                        it.toString(),
                        "Cause: ${it.cause}, Stacktrace: ${Log.getStackTraceString(it)}")
        }
        output.complete(result)
    }

    suspend fun collectToChannel(scope: CoroutineScope, collector: FlowCollector<Any?>, flow: ChannelFlow<Any?>) {
        val context = flow.context
        val buffer = flow.capacity
        // -3 is produced with the buffered default (-2)
        val capacity = if (buffer == -3) -2 else buffer
        val onBufferOverflow = flow.onBufferOverflow
        val block = CoroutineBlock(flow, null, 0)
        // For example, a flow capacity of -3 with SUSPEND becomes -2 and yields
        // BufferedChannel(CHANNEL_DEFAULT_CAPACITY); a capacity of 0 with DROP_LATEST yields
        // ConflatedBufferedChannel(1, DROP_LATEST).
        val channel = ChannelFactory.createChannel<Any?>(capacity, onBufferOverflow)
        val combined = foldCopies(scope.coroutineContext, context, true)
        // A merged context with no interceptor gets Dispatchers.Default added, so the producer
        // runs on a dispatcher rather than with none; a context that already is
        // Dispatchers.Default is kept as it is.
        val producerContext = if (combined !== Dispatchers.Default && combined[ContinuationInterceptor] == null) combined + Dispatchers.Default else combined
        val producer = ProducerCoroutine(producerContext, channel)
        // ATOMIC start means the producer block begins even if it is cancelled before starting.
        // emitAllImpl then forwards the producer's channel into collector.
        producer.start(CoroutineStart.ATOMIC, producer, block)
        emitAllImpl(collector, producer, true)
    }

    suspend fun storeList(plugin: PreferencesPlugin, list: List<*>, key: String) {
        // A fixed prefix string is joined in front of the encoder output, and the combined text is
        // stored as a plain string under key.
        val value = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + plugin.listEncoder.encode(list)
        PreferencesPlugin.setString(plugin, key, value)
    }

    suspend fun awaitCloseBlock(producer: ProducerCoroutine<Any?>, tracker: LayoutTracker, activity: Activity) {
        val listener = LayoutListener(1, producer)
        // The listener is registered for the activity before suspending. CloseAction holds the
        // tracker and listener and runs when the producer closes or the wait fails.
        tracker.backend.register(activity, CallbackExecutor(), listener)
        producer.awaitClose(CloseAction(tracker, listener))
    }

    suspend fun storeCollect(store: DataStoreImpl, collector: FlowCollector<Any?>) {
        // The starting state is computed in the store's own scope context; a result that is not a
        // State makes the cast throw ClassCastException.
        val startState = withContext(store.scope.coroutineContext, StoreBlock(store, null, 2)) as State
        // Data emits its value before any update. ReadException rethrows its stored error, and
        // Final returns with nothing emitted. UnInitialized and ObservedState are treated as
        // impossible at this point and raise IllegalStateException.
        when (startState) {
            is Data -> collector.emit(startState.value)
            is UnInitialized -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            is ReadException -> throw startState.readException
            is Final -> return
            is ObservedState -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
        val cacheFlow = store.state.flow
        val startAction = StoreBlock(store, null, 0)
        // Each stage wraps the one before it: the cached state flow with a start action, then a
        // predicate, then a block given startState, then a TransformedFlow, and finally a
        // CompletionFlow that holds a store completion.
        val started = ResultCallback(startAction, cacheFlow, 22, false)
        val predicate = StorePredicate(2, null)
        val untilFinal = ResultCallback(started, predicate, 24, false)
        val filter = PreferencesBlock(startState, null, 2)
        val afterStart = ResultCallback(untilFinal, filter, 23, false)
        val mapped = TransformedFlow(1, afterStart)
        val completion = StoreCompletion(store, null)
        val updates = CompletionFlow(mapped, completion)
        // A ThrowingCollector's stored error is thrown before any update is collected.
        if (collector is ThrowingCollector) throw collector.error
        updates.collect(collector)
    }

    suspend fun storeUpdate(store: DataStoreImpl, scope: CoroutineScope, transform: suspend (Any?) -> Any?): Any? {
        val ack = CompletableDeferred<Any?>()
        // A Data state is replaced by an ObservedState with the same version, so the message
        // records which version the transform started from; any other state passes through
        // unchanged.
        val state = store.state.current().let { if (it is Data) ObservedState(it.version) else it }
        val message = UpdateMessage(transform, ack, state, scope.coroutineContext)
        val actor = store.actor
        val result = actor.messageQueue.trySend(message)
        // For a closed queue, the failure's own cause is thrown if it has one, and
        // ClosedSendChannelException otherwise.
        if (result is ClosedResult) {
            throw result.cause ?: ClosedSendChannelException("Channel was closed normally")
        }
        if (result is FailedResult) error("Check failed.")
        // the first queued message starts the consumer
        if (actor.remainingMessages.value.getAndIncrement() == 0) {
            actor.scope.launch(block = CoroutineBlock(actor, null, 8))
        }
        // Suspends until the actor completes ack, returning the transform's result or throwing its
        // exception.
        return ack.await()
    }
}
