/*
 * Treats the store's value as a map of keys. read looks one key up, setString runs a store update
 * that adds or replaces a pair, and ListEncoder gives the Base64 form of a list's Java
 * serialization.
 */
package preferences

import datastore.*
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.Base64
import kotlin.coroutines.Continuation
import kotlinx.coroutines.coroutineScope
import readers.Reader

object ListEncoder {
    fun encode(list: List<*>): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(list) }
        return Base64.getEncoder().encodeToString(bytes.toByteArray())
    }
}

class PreferencesPlugin(val store: DataStoreImpl) : Reader {
    val listEncoder = ListEncoder

    /**
     * data() throws when the load failed or the store has ended; a missing key gives null.
     */
    override suspend fun read(input: Input) = (store.data().value as Map<*, *>)[input.key]

    companion object {
        suspend fun setString(plugin: PreferencesPlugin, key: String, value: String) = coroutineScope {
            StoreSuspendLambda().storeUpdate(plugin.store, this) { (it as Map<*, *>) + (key to value) }
        }
    }
}

class PreferencesBlock(val startState: State, continuation: Continuation<Any?>?, val id: Int) : suspend (Any?) -> Boolean {
    /**
     * True for Data no newer than startState: starting from version 1, versions 0 and 1 pass but 2
     * does not.
     */
    override suspend fun invoke(state: Any?) = state is Data && state.version <= (startState as Data).version
}
