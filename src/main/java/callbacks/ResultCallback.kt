/*
 * Adapts untyped values by casting first and second: complete calls first as a plain result
 * callback, while collect builds the operator chain its id selects and collects it, with every id
 * besides 22 and 23 taking the takeWhile branch.
 */
package callbacks

import kotlinx.coroutines.flow.*

// id 22: start action first, then flow second; ids 23, 24: drop, take flow first while second holds
class ResultCallback(val first: Any?, val second: Any?, val id: Int, flag: Boolean) : Flow<Any?> {

    fun complete(result: Any?) = (first as (Any?) -> Unit)(result)

    override suspend fun collect(collector: FlowCollector<Any?>) = when (id) {
        22 -> (second as Flow<Any?>).onStart { (first as suspend (Any?) -> Any?)(this) }
        23 -> (first as Flow<Any?>).dropWhile(second as suspend (Any?) -> Boolean)
        else -> (first as Flow<Any?>).takeWhile(second as suspend (Any?) -> Boolean)
    }.collect(collector)
}
