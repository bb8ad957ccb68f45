package coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch as launchCoroutine

typealias Job = kotlinx.coroutines.Job
typealias CoroutineScope = kotlinx.coroutines.CoroutineScope
typealias CoroutineStart = kotlinx.coroutines.CoroutineStart
typealias Dispatchers = kotlinx.coroutines.Dispatchers
typealias CompletableDeferred<T> = kotlinx.coroutines.CompletableDeferred<T>

fun <T> CompletableDeferred(): CompletableDeferred<T> = kotlinx.coroutines.CompletableDeferred()

suspend inline fun <T> suspendCancellableCoroutine(crossinline block: (CancellableContinuation<T>) -> Unit) =
    kotlinx.coroutines.suspendCancellableCoroutine(block)

fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit) = launchCoroutine(block = block)

suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T) =
    kotlinx.coroutines.withContext(context, block)

fun foldCopies(original: CoroutineContext, append: CoroutineContext, isNewCoroutine: Boolean) = original + append
