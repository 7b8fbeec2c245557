/*
 * Wraps each RxJava2 adapter that Retrofit creates, so that errors from Flowable, Maybe, Single
 * and Observable results are replaced by toApiException's result before subscribers see them.
 * Retrofit calls get once per service method. When the RxJava2 factory supports the return type,
 * its adapter is wrapped, and adapt lets that delegate build the reactive value before attaching
 * onErrorResumeNext. Any other reactive type the delegate returns, such as Completable, passes
 * through unmapped.
 */
package app.extensions

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Type

object ErrorMappingCallAdapterFactory : CallAdapter.Factory() {

    /**
     * Created with the io scheduler, so adapted calls subscribe on Schedulers.io().
     */
    private val rxAdapterFactory = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())

    private class ErrorMappingCallAdapter(private val delegate: CallAdapter<Any, Any>) : CallAdapter<Any, Any> {

        private fun flowableErrorFrom(error: Throwable): Publisher<Any> = Flowable.error(toApiException(error))
        private fun maybeErrorFrom(error: Throwable): MaybeSource<Any> = Maybe.error(toApiException(error))
        private fun completableErrorFrom(error: Throwable): SingleSource<Any> = Single.error(toApiException(error))
        private fun singleErrorFrom(error: Throwable): ObservableSource<Any> = Observable.error(toApiException(error))

        override fun responseType(): Type = delegate.responseType()

        @Suppress("UNCHECKED_CAST")
        override fun adapt(call: Call<Any>): Any {
            var resultCall = delegate.adapt(call)

            // The branch is chosen by the runtime type of the delegate's result, and each branch
            // re-emits the mapped error as the same reactive type.
            resultCall = when (resultCall) {
                is Flowable<*> -> (resultCall as Flowable<Any>).onErrorResumeNext(Function<Throwable, Publisher<Any>> { flowableErrorFrom(it) })
                is Maybe<*> -> (resultCall as Maybe<Any>).onErrorResumeNext(Function<Throwable, MaybeSource<Any>> { maybeErrorFrom(it) })
                is Single<*> -> (resultCall as Single<Any>).onErrorResumeNext(Function<Throwable, SingleSource<Any>> { completableErrorFrom(it) })
                is Observable<*> -> (resultCall as Observable<Any>).onErrorResumeNext(Function<Throwable, ObservableSource<Any>> { singleErrorFrom(it) })
                else -> resultCall
            }

            return resultCall
        }


    }

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try the next call adapter factory for return types that
        // RxJava2 does not handle.
        val adapter = rxAdapterFactory.get(returnType, annotations, retrofit)
            ?: return null

        @Suppress("UNCHECKED_CAST")
        return ErrorMappingCallAdapter(adapter as CallAdapter<Any, Any>)
    }
}
