package app.extensions

import ah.b0_2
import ah.f0_2
import ah.g0_2
import ah.y_2
import ah.z_2
import com.dravafen.igglo.internals.MoshiAndroidAdapter
import com.dravafen.igglo.internals.MoshiCurrencyAdapter
import com.dravafen.igglo.internals.MoshiDateTimeAdapter
import com.dravafen.igglo.internals.MoshiUUIDAdapter
import com.dravafen.igglo.internals.SerializeJsonNull
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.configureDebugClient
import com.squareup.moshi.Moshi
import retrofit2.Retrofit

object RestClient
{
    // anonApi sends no Authorization header, so login can run before a token exists. Calls on api
    // need a token.
    lateinit var anonApi             : UserApi
    lateinit var api                 : RentalApi
    lateinit var moshiConverter      : Moshi
    var isConfigured                 = false

    val apiClient: RentalApi get() = api


    class NoContentInterceptor : y_2 {
        override fun a(chain: y_2.a_2): f0_2 {
            val result = chain.c(chain.a())

            // empty success responses get a marker body that the Optional converter recognizes
            return if (result.F() && (result.q() == 204 || result.q() == 205)) {
                result.M().g(200).b(g0_2.c.b(DUMMY_EMPTY_BODY, z_2.f.a("text/plain"))).c()
            }
            else
                result
        }

        companion object {
            const val DUMMY_EMPTY_BODY = "DUMMY_EMPTY_BODY"
        }
    }

    // With withAuth, a request without a token fails here, before anything is sent, rather than
    // going out unauthenticated.
    class AuthHeaderInterceptor(private val withAuth: Boolean): y_2 {
        override fun a(chain: y_2.a_2): f0_2 {

            val oldRequest = chain.a()

            val requestBuilder = oldRequest.h()
                .b("User-Agent", "Sample App Android 2022.01.00 (300)") // TODO: make the user agent not burned-in
                .b("Igglo-Protocol-Version", "2019-09-12")
                .b("Igglo-Analytics-Client-Role", "TENANT")

            if (withAuth) {

                // The token is read on every request, so login and logout take effect without
                // rebuilding the client.
                if (LoginManager.hasUserToken())
                    requestBuilder.b("Authorization", "JWT ${LoginManager.getUserTokenValue()}")
                else {
                    val url = oldRequest.j()
                    LogUtil.warning("RestAPI", "Attempted to call authenticated API ($url) without JWT token")
                    throw IllegalStateException("Attempted to call authenticated API without JWT token")
                }
            }

            val newRequest = requestBuilder.a()
            return chain.c(newRequest)
        }
    }

    private fun buildHttpClient(withAuth: Boolean, withLogging: Boolean): b0_2 {
        val builder = b0_2.a_2()
            .a(AuthHeaderInterceptor(withAuth))
            .a(NoContentInterceptor())

            if (withLogging) {
                configureDebugClient(builder)
                builder.b(DebugNetworkInterceptor())
            }

        return builder.c()
    }

    // Must run before any use of api, anonApi or moshiConverter, because these are lateinit and
    // throw until set. LoginManager decodes the token with moshiConverter.
    fun initialize(baseUrl: String) {

        val converter = Moshi.Builder()
            .add(MoshiDateTimeAdapter.instance)
            .add(MoshiAndroidAdapter.instance)
            .add(MoshiUUIDAdapter.instance)
            .add(MoshiCurrencyAdapter.instance)
            .add(SerializeJsonNull.FACTORY)
            .build()

        moshiConverter = converter

        val authenticatedApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(OptionalResponseBodyConverterFactory)
            .addConverterFactory(nl.a_2.f(converter))
            .addCallAdapterFactory(ErrorMappingCallAdapterFactory)
            .client(buildHttpClient(withAuth = true, withLogging = false))
            .build()
            .create(RentalApi::class.java)

        api = authenticatedApi

        // Same converters and error mapping as api, but the client adds no Authorization header.
        anonApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(OptionalResponseBodyConverterFactory)
            .addConverterFactory(nl.a_2.f(converter))
            .addCallAdapterFactory(ErrorMappingCallAdapterFactory)
            .client(buildHttpClient(withAuth = false, withLogging = false))
            .build()
            .create(UserApi::class.java)
    }
}
