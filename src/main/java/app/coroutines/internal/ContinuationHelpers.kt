/*
 * Starts or resumes a coroutine through its interceptor in cancellable mode. Any exception thrown
 * while doing so goes to a chosen continuation: the block's completion in
 * startCoroutineCancellable, or the given caller in resumeCancellable. The failure path resumes
 * that continuation with Result.failure and then throws the same exception again, so the starter's
 * own caller also sees it.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

internal fun Continuation<*>.resumeWithExceptionMode(exception: Throwable) {
    resumeWithStackTrace(exception)
}

private fun Continuation<*>.resumeWithStackTrace(exception: Throwable) {
    resumeWith(Result.failure(exception))
    throw exception
}

internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>, onCancellation: ((cause: Throwable) -> Unit)? = null) =
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWithExceptionMode(e)
    }

internal fun Continuation<Unit>.resumeCancellable(caller: Continuation<*>) =
try {
    intercepted().resumeCancellableWith(Result.success(Unit))
} catch (e: Throwable) {
    caller.resumeWithExceptionMode(e)
}
