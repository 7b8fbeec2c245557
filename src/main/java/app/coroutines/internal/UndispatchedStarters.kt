/*
 * Runs a suspend block directly on the calling thread, without dispatching, and turns its
 * immediate outcome into a completion or a return value. startCoroutineUndispatched installs the
 * completion's thread context around the first run, then resumes the completion itself when the
 * block finishes without suspending. The two ScopeCoroutine variants return COROUTINE_SUSPENDED
 * while the block or its children are still running. Otherwise they complete the scope once
 * through makeCompletingOnce, then return the unboxed state or throw its cause with a recovered
 * stack trace. The second variant differs only in how it handles the scope's own timeout.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // The completion returned by the probe hook receives every resume below, while the thread
    // context is taken from the original completion.
    val actualCompletion = probeCoroutineCreated(completion)
    val result: Any? = try {
        val context = completion.context
        // The returned old value is what restoreThreadContext needs, and the finally block
        // restores the context even when the first run throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception from the block's synchronous part reaches the completion as a failure
        // instead of propagating, and the return skips the success branch.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // a suspended block resumes its completion by itself later
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

@PublishedApi
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    // The block runs with this scope coroutine as its completion, and a throw is wrapped so it
    // takes the same completion path as a normal result.
    val result: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // Completes the scope with the block's result, and the returned state is final unless children
    // are still running.
    val state = makeCompletingOnce(result)
    // Children are still running. Report suspension; the caller is resumed later.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // Failures are rethrown with the stack trace recovered against uCont instead of being returned
    // as a value.
    if (state is CompletedExceptionally) {
        throw recoverStackTrace(state.cause, uCont)
    }
    return state.unboxState()
}

@Suppress("RESULT_CLASS_IN_RETURN_TYPE", "UNCHECKED_CAST")
@PublishedApi
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturnIgnoreTimeout(receiver: R, block: suspend R.() -> T): Any? {
    val result: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val cause = state.cause
        // only this coroutine's own timeout is ignored
        if (cause is TimeoutCancellationException && cause.coroutine === this) {
            // When the final state carries this scope's own timeout, the block's result is
            // reported instead. For example, if the block caught the timeout and returned 5, then
            // 5 is returned as is, without unboxing. If the block itself failed, its exception is
            // rethrown.
            if (result is CompletedExceptionally) {
                throw recoverStackTrace(result.cause, uCont)
            }
            return result
        } else {
            // Any other cause is rethrown, including a timeout that belongs to another coroutine.
            throw recoverStackTrace(state.cause, uCont)
        }
    }
    return state.unboxState()
}
