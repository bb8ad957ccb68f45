/*
 * Drives the store, channel, flow and layout helpers inside runBlocking under a ten-second
 * timeout, using Robolectric so that activities can be built. Every store shares one temp file,
 * deleted at once, so a store uses its default until the first write. callback puts whatever
 * ResultCallback.complete receives into reply, and add queues an update that adds n to the stored
 * Int.
 */
package datastore

import android.app.Activity
import callbacks.ResultCallback
import channel.*
import channelflows.ChannelFlow
import channels.ProducerCoroutine
import java.io.*
import java.util.Base64
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import preferences.PreferencesPlugin
import readers.Reader
import windowbackend.LayoutBackend
import windowlayout.*

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val file = File.createTempFile("store", null).apply { delete(); deleteOnExit() }
    private val lambda = StoreSuspendLambda()
    private val backend = LayoutBackend()
    private var reply: Any? = null
    private val callback = ResultCallback({ result: Any? -> reply = result }, null, 0, false)

    // Each call gets a new Job and cache over the same file, so a new store reads back what
    // earlier stores wrote.
    private fun store(default: Any? = 0) = DataStoreImpl(file, default, CoroutineScope(Job()))

    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(10_000, block) }

    private suspend fun failure(block: suspend () -> Any?) = runCatching { block() }.exceptionOrNull()

    private suspend fun CoroutineScope.add(store: DataStoreImpl, n: Int) = lambda.storeUpdate(store, this) { it as Int + n }

    @Test
    fun storeUpdateKeepsEachTransformedValue() = test {
        val store = store()
        // From the default 0, adding 2 returns 2. The failing transform leaves the value at 2 and
        // comes back as its exception, and adding 3 then makes 5.
        assertEquals(2, add(store, 2))
        assertEquals("bad", failure { lambda.storeUpdate(store, this) { error("bad") } }?.message)
        add(store, 3)
        // A fresh store loads 5 from the file, which shows the update was written.
        assertEquals(5, flow { lambda.storeCollect(store(), this) }.first())
        // Cancelling the scope makes the state Final, so the next update fails with a
        // CancellationException.
        store.scope.cancel()
        assertTrue(failure { add(store, 1) } is CancellationException)
    }

    @Test
    fun storeCollectEmitsEachValueUntilTheStoreEnds() = test {
        val store = store()
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch { lambda.storeCollect(store, FlowCollector { seen.send(it) }) }
        assertEquals(0, seen.receive())
        add(store, 1)
        assertEquals(1, seen.receive())
        store.scope.cancel()
        collecting.join()
        // A new store over bytes that are not a Java object stream fails its read, and collecting
        // from it throws that exception.
        file.writeText("corrupt")
        assertTrue(failure { flow { lambda.storeCollect(store(), this) }.first() } is StreamCorruptedException)
    }

    @Test
    fun storeListKeepsThePrefixedEncodedList() = test {
        val plugin = PreferencesPlugin(store(emptyMap<String, Any>()))
        lambda.storeList(plugin, listOf("a"), "list")
        lambda.readAndReport(plugin, Input("list"), callback)
        // The reply is a one-element list that holds the stored string.
        val stored = (reply as List<*>)[0] as String
        // The string must begin with a fixed 40-character prefix, and the rest must decode back to
        // the list.
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu", stored.take(40))
        assertEquals(listOf("a"), ObjectInputStream(Base64.getDecoder().decode(stored.drop(40)).inputStream()).readObject())
    }

    @Test
    fun readAndReportRepliesWithTheFailure() = test {
        val failing = object : Reader {
            override suspend fun read(input: Input) = throw StoreException("code", "message", "details")
        }
        lambda.readAndReport(failing, Input("key"), callback)
        // A StoreException is reported as its three fields, in order.
        assertEquals(listOf("code", "message", "details"), reply)
        file.writeText("corrupt")
        lambda.readAndReport(PreferencesPlugin(store()), Input("key"), callback)
        // Other exceptions report their simple class name first, then details that begin with the
        // cause and the stack trace.
        val (name, _, details) = reply as List<*>
        assertEquals("StreamCorruptedException", name)
        assertTrue((details as String).startsWith("Cause: null, Stacktrace: java.io.StreamCorruptedException"))
    }

    @Test
    fun runStoreAndRunFlowReplyOnceTheHostAnswers() = test {
        for ((call, expected) in listOf(StoreFlowLambda()::runStore to null, StoreFlowLambda()::runFlow to 42)) {
            val api = HostApiImpl()
            reply = null
            launch { call(api, callback) }
            // yield lets the launched call reach await and suspend, so resultWaiter is set and no
            // reply has arrived yet.
            yield()
            assertNull(reply)
            api.result = 42
            api.resultWaiter!!.resume(Unit)
            yield()
            assertEquals(listOf(expected), reply)
        }
    }

    @Test
    fun createChannelFollowsTheCapacityCodes() = test {
        // With capacity 0 and no receiver waiting, trySend is refused.
        assertSame(ChannelFactory.failed, ChannelFactory.createChannel<Int>(0).trySend(1))
        val dropLatest = ChannelFactory.createChannel<Int>(0, BufferOverflow.DROP_LATEST)
        val conflated = ChannelFactory.createChannel<Int>(-1)
        for (channel in listOf(dropLatest, conflated)) (1..2).forEach { assertEquals(Unit, channel.trySend(it)) }
        // Both channels accepted both sends; the drop-latest channel keeps the first value, 1, and
        // the conflated one keeps the last, 2.
        assertEquals(1, dropLatest.receive())
        assertEquals(2, conflated.receive())
        assertTrue(failure { ChannelFactory.createChannel<Int>(-1, BufferOverflow.DROP_LATEST) } is IllegalArgumentException)
    }

    @Test
    fun awaitCloseThrowsOutsideTheProducer() = test {
        val producer = ProducerCoroutine(EmptyCoroutineContext, BufferedChannel<Any?>(1))
        // awaitClose works only inside the producer's own coroutine, so calling it from the test
        // fails at once.
        val error = failure { producer.awaitClose(CloseAction(LayoutTracker(backend), {})) }
        assertEquals("awaitClose() can only be invoked from the producer context", error?.message)
    }

    @Test
    fun collectToChannelEmitsWhatTheBlockSends() = test {
        assertEquals(listOf(1, 2), ChannelFlow<Any?>({ it.trySend(1); it.trySend(2) }).toList())
    }

    @Test
    fun awaitCloseBlockPassesLayoutsUntilTheCollectorStops() = test {
        val (activity, other) = List(2) { Robolectric.buildActivity(Activity::class.java).setup().get() }
        val block = ChannelFlow<Any?>({ lambda.awaitCloseBlock(it, LayoutTracker(backend), activity) })
        val layouts = async { block.take(2).toList() }
        // A layout reported before awaitCloseBlock registers its listener would be lost.
        while (backend.listeners.isEmpty()) yield()
        backend.report(activity, 1)
        // The other activity's layout is not passed on, so take(2) receives 1 and 2.
        backend.report(other, 0)
        backend.report(activity, 2)
        assertEquals(listOf(1, 2), layouts.await())
        // Ending the collection after two items must also unregister the listener.
        assertTrue(backend.listeners.isEmpty())
    }
}
