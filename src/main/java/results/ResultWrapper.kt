/*
 * Wraps any result, null included, in a one-element list.
 */
package results

object ResultWrapper {
    fun wrap(result: Any?) = listOf(result)
}
