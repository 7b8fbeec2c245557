/*
 * Builds two Retrofit clients against one base URL with a shared Moshi setup: api attaches the
 * stored JWT, while anonApi sends only the fixed headers. Both clients pass responses through
 * NoContentInterceptor and the Optional converter so that empty successes can be read. Both also
 * use ErrorMappingCallAdapterFactory so that reactive errors are mapped. initialize must run
 * before any property here, or LoginManager, is used, since the lateinit fields throw until they
 * are set.
 */
package app.extensions

import http.HttpConfig
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import com.dravafen.igglo.internals.MoshiAndroidAdapter
import com.dravafen.igglo.internals.MoshiCurrencyAdapter
import com.dravafen.igglo.internals.MoshiDateTimeAdapter
import com.dravafen.igglo.internals.MoshiUUIDAdapter
import com.dravafen.igglo.internals.SerializeJsonNull
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.consumeBody
import com.squareup.moshi.Moshi
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object RestClient
{
    lateinit var anonApi             : UserApi
    internal lateinit var api        : RentalApi
    lateinit var moshiConverter      : Moshi
    var appTooOld                    = false

    internal val apiClient: RentalApi get() = api


    class NoContentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val result = chain.proceed(chain.request())

            // empty success responses get a marker body that the Optional converter recognizes
            return if (result.isSuccessful && (result.code == 204 || result.code == 205)) {
                result.newBuilder().code(200).body(DUMMY_EMPTY_BODY.toResponseBody("text/plain".toMediaType())).build()
            }
            else
                result
        }

        companion object {
            const val DUMMY_EMPTY_BODY = "DUMMY_EMPTY_BODY"
        }
    }

    // withAuth decides whether the Authorization header is required; the other headers go on every
    // request.
    class AuthHeaderInterceptor(private val withAuth: Boolean): Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {

            val oldRequest = chain.request()

            val requestBuilder = oldRequest.newBuilder()
                .header("User-Agent", "Sample App Android 2022.01.00 (300)") // TODO: make the user agent not burned-in
                .header("Igglo-Protocol-Version", "2019-09-12")
                .header("Igglo-Analytics-Client-Role", "TENANT")

            if (withAuth) {

                // A missing token fails the call before it is sent, instead of letting the server
                // reject it.
                if (LoginManager.hasUserToken())
                    requestBuilder.header("Authorization", "JWT ${LoginManager.getUserTokenValue()}")
                else {
                    val url = oldRequest.url
                    LogUtil.warning("RestAPI", "Attempted to call authenticated API ($url) without JWT token")
                    throw IllegalStateException("Attempted to call authenticated API without JWT token")
                }
            }

            val newRequest = requestBuilder.build()
            return chain.proceed(newRequest)
        }
    }

    private fun buildHttpClient(withAuth: Boolean, withLogging: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor(withAuth))
            .addInterceptor(NoContentInterceptor())
            .connectTimeout(HttpConfig.timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(HttpConfig.timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(HttpConfig.timeoutMillis, TimeUnit.MILLISECONDS)

            // Both clients built in initialize pass false, so this branch does not run for them.
            if (withLogging) {
                builder.consumeBody()
                builder.addNetworkInterceptor(LoggingInterceptor())
            }

        return builder.build()
    }

    fun initialize(baseUrl: String) {

        val converter = Moshi.Builder()
            .add(MoshiDateTimeAdapter)
            .add(MoshiAndroidAdapter)
            .add(MoshiUUIDAdapter)
            .add(MoshiCurrencyAdapter)
            .add(SerializeJsonNull.adapterFactory)
            .build()

        // Stored so that LoginManager can decode JWT payloads with the same adapters.
        moshiConverter = converter

        val authenticatedApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(OptionalResponseBodyConverterFactory)
            .addConverterFactory(MoshiConverterFactory.create(converter))
            .addCallAdapterFactory(ErrorMappingCallAdapterFactory)
            .client(buildHttpClient(withAuth = true, withLogging = false))
            .build()
            .create(RentalApi::class.java)

        api = authenticatedApi

        // Same setup without the token requirement, used for login before any token exists.
        anonApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(OptionalResponseBodyConverterFactory)
            .addConverterFactory(MoshiConverterFactory.create(converter))
            .addCallAdapterFactory(ErrorMappingCallAdapterFactory)
            .client(buildHttpClient(withAuth = false, withLogging = false))
            .build()
            .create(UserApi::class.java)
    }
}
