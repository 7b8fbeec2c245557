package app.extensions

import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import app.extensions.RestClient.NoContentInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object OptionalResponseBodyConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ah.g0_2, *>? {
        // Non-Optional types return null so Retrofit falls through to the Moshi converter.
        if (getRawType(type) != Optional::class.java) {
            return null
        }

        val parameterizedType = type as ParameterizedType
        // For Optional<Foo>, the delegate converts the body as Foo.
        val optionalType = getParameterUpperBound(0, parameterizedType)
        val delegate = retrofit.responseBodyConverter<Any>(optionalType, annotations)
        return OptionalResponseBodyConverter(delegate)
    }

    private class OptionalResponseBodyConverter<T>(private val delegate: Converter<ah.g0_2, T>) : Converter<ah.g0_2, Optional<T>> {

        override fun convert(value: ah.g0_2): Optional<T> {
            LogUtil.debug("RestAPI", """OptionalConverter value.contentLength: ${value.c()} DUMMY_EMPTY_BODY.length: ${NoContentInterceptor.DUMMY_EMPTY_BODY.length}""")
            // The length check comes first because it is cheap. The marker is 16 characters long.
            // A different 16-byte body still goes to the delegate.
            if (value.c() == NoContentInterceptor.DUMMY_EMPTY_BODY.length.toLong()) {
                // peek so that the body stays readable for the delegate
                val source = value.v().d0()
                val is16ByteBody = source.G(bh.b_2.E(source, value.h()?.d() ?: Charsets.UTF_8)) == NoContentInterceptor.DUMMY_EMPTY_BODY
                if (is16ByteBody)
                    return Optional.OptionalFactory.empty()
            }

            return Optional.OptionalFactory.of(delegate.convert(value))
        }
    }
}
