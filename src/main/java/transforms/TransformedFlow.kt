/*
 * Maps store states to their values, rethrowing a read failure and failing with
 * IllegalStateException on any other state, such as UnInitialized or Final.
 */
package transforms

import datastore.Data
import datastore.ReadException
import kotlinx.coroutines.flow.*

class TransformedFlow(val id: Int, val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = upstream.map {
        when (it) {
            is Data -> it.value
            is ReadException -> throw it.readException
            else -> error("Unexpected state $it")
        }
    }.collect(collector)
}
