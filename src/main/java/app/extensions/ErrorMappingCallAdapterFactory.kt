package app.extensions

import me.a0_2
import me.g_2
import me.m_2
import me.s_2
import retrofit2.CallAdapter
import retrofit2.Retrofit
import te.i_2
import java.lang.reflect.Type

/**
 * Wraps the RxJava adapter so errors from all four handled stream types reach callers already
 * converted by toApiException().
 */
object ErrorMappingCallAdapterFactory : CallAdapter.Factory() {

    private val rxAdapterFactory = ml.g_2.d(nf.a_2.b())

    private class ErrorMappingCallAdapter(private val delegate: CallAdapter<Any, Any>) : CallAdapter<Any, Any> {

        private fun flowableErrorFrom(error: Throwable): hl.a_2<Any> = g_2.s(error.toApiException())
        private fun maybeErrorFrom(error: Throwable): me.r_2<Any> = m_2.g(error.toApiException())
        private fun completableErrorFrom(error: Throwable): me.f0_2<Any> = a0_2.t(error.toApiException())
        private fun singleErrorFrom(error: Throwable): me.w_2<Any> = s_2.P(error.toApiException())

        override fun responseType(): Type = delegate.responseType()

        @Suppress("UNCHECKED_CAST")
        override fun adapt(call: ll.a_2<Any>): Any {
            var resultCall = delegate.adapt(call)

            // Any other return type passes through with no error mapping.
            resultCall = when (resultCall) {
                is g_2<*> -> (resultCall as g_2<Any>).M(i_2<Throwable, hl.a_2<Any>> { flowableErrorFrom(it) })
                is m_2<*> -> (resultCall as m_2<Any>).p(i_2<Throwable, me.r_2<Any>> { maybeErrorFrom(it) })
                is a0_2<*> -> (resultCall as a0_2<Any>).F(i_2<Throwable, me.f0_2<Any>> { completableErrorFrom(it) })
                is s_2<*> -> (resultCall as s_2<Any>).q0(i_2<Throwable, me.w_2<Any>> { singleErrorFrom(it) })
                else -> resultCall
            }

            return resultCall
        }


    }

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null tells Retrofit this factory does not handle the type, so it asks the next factory.
        val adapter = rxAdapterFactory.get(returnType, annotations, retrofit)
            ?: return null

        @Suppress("UNCHECKED_CAST")
        return ErrorMappingCallAdapter(adapter as CallAdapter<Any, Any>)
    }
}
