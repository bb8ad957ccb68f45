/*
 * Merges two contexts, append's elements replacing those of original with the same key.
 */
package coroutines

import kotlin.coroutines.CoroutineContext

fun foldCopies(original: CoroutineContext, append: CoroutineContext, isNewCoroutine: Boolean) = original + append
