/*
 * Lets Retrofit methods return an Optional of a type. The marker body that NoContentInterceptor
 * puts on 204 and 205 responses becomes Optional.empty(), and every other body goes to the next
 * converter for the inner type.
 */
package app.extensions

import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import app.extensions.RestClient.NoContentInterceptor
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object OptionalResponseBodyConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        if (getRawType(type) != Optional::class.java) {
            return null
        }

        val parameterizedType = type as ParameterizedType
        // For Optional<Profile> this is Profile; the delegate is then whichever later factory,
        // such as Moshi, accepts that type.
        val optionalType = getParameterUpperBound(0, parameterizedType)
        val delegate = retrofit.responseBodyConverter<Any>(optionalType, annotations)
        return OptionalResponseBodyConverter(delegate)
    }

    private class OptionalResponseBodyConverter<T>(private val delegate: Converter<ResponseBody, T>) : Converter<ResponseBody, Optional<T>> {

        override fun convert(value: ResponseBody): Optional<T> {
            LogUtil.debug("RestAPI", """OptionalConverter value.contentLength: ${value.contentLength()} DUMMY_EMPTY_BODY.length: ${NoContentInterceptor.DUMMY_EMPTY_BODY.length}""")
            // The cheap check against the 16-character marker's length comes first. A real body of
            // that length but with different text still reaches the delegate.
            if (value.contentLength() == NoContentInterceptor.DUMMY_EMPTY_BODY.length.toLong()) {
                // peek so that the body stays readable for the delegate
                val source = value.source().peek()
                val is16ByteBody = source.readString(value.contentType()?.charset() ?: Charsets.UTF_8) == NoContentInterceptor.DUMMY_EMPTY_BODY
                if (is16ByteBody)
                    return Optional.empty()
            }

            // ofNullable covers a delegate that returns null, such as for a JSON null.
            return Optional.ofNullable(delegate.convert(value))
        }
    }
}
