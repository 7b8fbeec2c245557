package app.extensions

import android.content.Context
import android.content.DialogInterface
import app.profile.edit.ChoiceDialogBuilder
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ApiException
import com.dravafen.igglo.internals.NetworkOperationCanceled
import com.dravafen.igglo.util.LogUtil
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import org.reactivestreams.Publisher
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Status codes at or above this (5xx) are retried; 4xx and below are passed straight through.
 */
private const val RETRYABLE_STATUS_CODE_MIN = 500
/**
 * With the counter starting at 1 this allows 3 automatic retries: errors 1, 2 and 3 retry, the 4th
 * is propagated.
 */
private const val MAX_RETRY = 4
private const val RETRY_DELAY_IN_MS = 1000L

/**
 * Wraps a [Completable] with a default retry implementation.
 */
fun Completable.withDefaultRetryCompletable(): Completable {
    return retryWhen(::defaultRetryImplementation)
}

/**
 * Wraps a [Single] with a default retry implementation.
 */
fun <T> Single<T>.withDefaultRetryObservable(): Single<T> =
    retryWhen(::defaultRetryImplementation)

/**
 * Retry implementation which automatically retries requests that are for example unavailable,
 * causing server errors. All other errors are just propagated to the subscriber.
 *
 * At most `MAX_RETRY - 1` retries are performed for a single request.
 */
fun defaultRetryImplementation(errors: Flowable<Throwable>): Flowable<Long> {
    LogUtil.debug("RestAPI", "Attaching defaultRetry")
    // One counter per call, so it is shared by every error of that retry chain and never reset by
    // a retry.
    val currentRetryCount = AtomicInteger(1)

    // Emitting from the returned Flowable triggers a resubscription; emitting an error ends the
    // chain with that error.
    return errors.flatMap { error ->
        retryDelayOrError(currentRetryCount, error)
    }
}

private fun retryDelayOrError(currentRetryCount: AtomicInteger, error: Throwable): Publisher<Long> {
    val shouldRetry = error.isRetryable()
    LogUtil.debug("RestAPI", "currentRetryCount=${currentRetryCount.get()} shouldRetry=$shouldRetry error=$error")
    // The counter is advanced for every error, retryable or not.
    val belowMaxRetry = currentRetryCount.getAndIncrement() < MAX_RETRY

    return if (shouldRetry && belowMaxRetry) {
        // A fixed 1 s pause before each retry; there is no backoff growth.
        Flowable.timer(RETRY_DELAY_IN_MS, TimeUnit.MILLISECONDS)
    } else {
        Flowable.error(error)
    }
}

/**
 * Only server errors, DNS failures and socket timeouts count as transient; any other Throwable is
 * never retried automatically.
 */
fun Throwable.isRetryable(): Boolean =
    when (this) {
        is ApiException -> response.code() >= RETRYABLE_STATUS_CODE_MIN
        is UnknownHostException -> true
        is SocketTimeoutException -> true
        else -> false
    }

/**
 * Wraps retry handling with a user confirmation, with the default settings provided by
 * [withDefaultRetryCompletable].
 * @param context Context - used to fetch error resources & to display a user dialog.
 * @param operationStringId Int - String resource of the operation which is being retried (eg. Please update age).
 */
fun Completable.retryCompletableWithResId(context: Context, operationStringId: Int): Completable =
        retryCompletableWithOperation(context, { context.resources.getString(operationStringId) })

/**
 * Wraps retry handling with a user confirmation, with the default settings provided by
 * [withDefaultRetryCompletable].
 * @param context Context - Used to fetch error resources & to display user dialog.
 * @param operation () -> String - Provides the operation performed when error occurs (eg. update age).
 */
fun Completable.retryCompletableWithOperation(context: Context, operation: () -> String): Completable =
        withDefaultRetryCompletable().applyUserRetryCompletable(context, operation)

/**
 * Wraps retry handling with a user confirmation, with the default settings provided by
 * [withDefaultRetryObservable].
 * @param context Context - used to fetch error resources & to display a user dialog.
 * @param operationStringId Int - String resource of the operation which is being retried (eg. Please update age).
 */
fun <T> Single<T>.retryObservableWithResId(context: Context, operationStringId: Int): Single<T> =
        retryObservableWithOperation(context, { context.resources.getString(operationStringId) })

/**
 * Wraps retry handling with a user confirmation, with the default settings provided by
 * [withDefaultRetryObservable].
 * @param context Context - Used to fetch error resources & to display user dialog.
 * @param operation () -> String - Provides the operation performed when error occurs (eg. update age).
 */
fun <T> Single<T>.retryObservableWithOperation(context: Context, operation: () -> String): Single<T> =
        withDefaultRetryObservable().applyUserRetryObservable(context, operation)

/**
 * User retry for Completable handling errors source.
 * @param context Context
 * @param operation () -> String - provides the name of the operation failed. Displayed in a dialog.
 */
fun Completable.applyUserRetryCompletable(context: Context, operation: () -> String): Completable {
    // The errors Flowable is built per subscription, so each subscriber gets its own dialog flow.
    return retryWhen({ errors -> retryOnUserInteraction(errors, context, operation) })
}

/**
 * User retry for Single handling errors source.
 * @param context Context
 * @param operation () -> String - provides the name of the operation failed. Displayed in a dialog.
 */
fun <T> Single<T>.applyUserRetryObservable(context: Context, operation: () -> String): Single<T> {
    return retryWhen({ errors -> retryOnUserInteraction(errors, context, operation) })
}

/**
 * Repeats the last operation every time the user confirms retrying, until the operation returns
 * successfully. If the cancel button is pressed a [NetworkOperationCanceled] wrapping the error
 * is propagated downstream.
 */
fun retryOnUserInteraction(errors: Flowable<Throwable>, context: Context, operation: () -> String): Flowable<Unit> {
    LogUtil.debug("RestAPI", "Attaching retryOnUserInteraction")
    // One dialog per error; a completed Single resubscribes upstream, and a failed one ends the
    // chain. The user can retry without limit.
    return errors.flatMapSingle { error -> showRetryDialog(context, operation, error) }
}

private fun showRetryDialog(context: Context, operation: () -> String, error: Throwable): Single<Unit> {
    LogUtil.debug("RestAPI", "retryOnUserInteraction " + error)
    val errorMessage = context.resources.getString(R.string.generic_network_error_dialog_message)
    val dialog = ChoiceDialogBuilder(context)
    dialog.setTitle(R.string.generic_network_error_dialog_title)
    // The operation text is built each time the dialog is shown, not when the retry is attached.
    dialog.setMessage(errorMessage + "\n\n" + operation.invoke())
    dialog.positiveButton(R.string.generic_button_retry)
    dialog.negativeButton(R.string.generic_button_cancel)
    return dialog.asObservable()
            .map { res -> handleRetryChoice(error, res) }
}

/**
 * Any choice other than the negative button, including the positive one, counts as retry.
 */
private fun handleRetryChoice(error: Throwable, choice: Int) {
    LogUtil.debug("RestAPI", "User input received: $choice")
    if (choice == DialogInterface.BUTTON_NEGATIVE) {
        // Throwing inside map turns the dialog Single into an error, which stops retryWhen and
        // reaches the subscriber wrapped around the original error.
        throw NetworkOperationCanceled(error)
    }
}
