/*
 * Keeps one file-backed value in a state machine held by a MutableStateFlow. readState loads the
 * file, or the default when it is absent, into Data at version 0. consume applies a queued
 * update's transform in the caller's context; it writes the file and bumps the version only when
 * the value changes, and it acknowledges through the message's CompletableDeferred. Updates wait
 * in the actor's unbounded queue and are consumed one at a time by CoroutineBlock's loop. When the
 * scope's Job ends, the state becomes Final and the queue closes, so later reads throw.
 */
package datastore

import atomics.AtomicCounter
import channel.BufferedChannel
import java.io.*
import kotlin.coroutines.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

sealed class State
object UnInitialized : State()
class Data(val value: Any?, val version: Int) : State()
class ReadException(val readException: Throwable, val version: Int) : State()
class Final(val finalException: Throwable) : State()
class ObservedState(val version: Int) : State()

class UpdateMessage(val transform: suspend (Any?) -> Any?, val ack: CompletableDeferred<Any?>, val lastState: State, val callerContext: CoroutineContext)

class StoreCache {
    val flow = MutableStateFlow<State>(UnInitialized)
    fun current() = flow.value
}

class StoreActor(val scope: CoroutineScope, val consume: suspend (UpdateMessage) -> Unit) {
    val messageQueue = BufferedChannel<Any?>(Int.MAX_VALUE)
    val remainingMessages = AtomicCounter()
}

class DataStoreImpl(val file: File, val default: Any?, val scope: CoroutineScope) {
    val state = StoreCache()
    val actor = StoreActor(scope, ::consume)

    init {
        // The !! requires the scope to carry a Job. A normal completion gives a null cause, so
        // Final then holds a fresh CancellationException; after closing, sends to the queue get a
        // ClosedResult.
        scope.coroutineContext[Job]!!.invokeOnCompletion {
            state.flow.value = Final(it ?: CancellationException())
            actor.messageQueue.close(it)
        }
    }

    /**
     * Synchronized so that two callers cannot load the file at the same time.
     */
    @Synchronized
    fun readState(): State {
        val cached = state.current()
        // Data and Final are kept as they are; only UnInitialized or a failed read triggers a
        // load, so a ReadException is retried on the next call.
        if (cached is UnInitialized || cached is ReadException) state.flow.value = try {
            Data(if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else default, 0)
        } catch (e: Exception) {
            ReadException(e, 0)
        }
        return state.current()
    }

    fun data() = when (val current = readState()) {
        is ReadException -> throw current.readException
        is Final -> throw current.finalException
        else -> current as Data
    }

    /**
     * Any throw, whether from reading, the transform or writing, completes ack exceptionally
     * instead of escaping the consumer loop.
     */
    private suspend fun consume(message: UpdateMessage) = message.ack.completeWith(runCatching {
        val current = data()
        val value = withContext(message.callerContext) { message.transform(current.value) }
        // Equality, not identity, decides whether to write: a transform from 2 to 2 leaves the
        // file and version alone, while 2 to 5 writes 5 and moves version 0 to 1.
        if (value != current.value) {
            ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
            state.flow.value = Data(value, current.version + 1)
        }
        value
    })
}

// id 2: the store's state; id 0: a collection's start action, with nothing to do here
class StoreBlock(val store: DataStoreImpl, continuation: Continuation<Any?>?, val id: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? = if (id == 2) store.readState() else Unit
}

class StoreCompletion(val store: DataStoreImpl, continuation: Continuation<Any?>?) : suspend (FlowCollector<Any?>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, cause: Throwable?) {}
}

class StorePredicate(val id: Int, continuation: Continuation<Any?>?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?) = state !is Final
}

class Input(val key: String)

class StoreException(val first: String, val second: String?, val third: Any?) : Exception(second)

interface HostApi

class HostApiImpl : HostApi {
    var result: Any? = null
    var resultWaiter: Continuation<Unit>? = null

    suspend fun await(): Any? {
        // Suspends only while result is null; the caller that sets result must then resume
        // resultWaiter.
        if (result == null) suspendCoroutine { resultWaiter = it }
        return result
    }
}
