/*
 * Retrofit endpoint definitions for user account calls, each a POST returning an RxJava Single.
 * createUser also sends caller-supplied headers along with the serialized Profile body.
 */
package app.extensions

import com.dravafen.igglo.internals.LoginRequest
import com.dravafen.igglo.model.Profile
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface UserApi {
    @POST("users/password/reset")
    fun requestPasswordReset(@Body email: String): Single<Unit>

    @POST("users/exists")
    fun userExists(@Body email: String): Single<Boolean>

    @POST("users")
    fun createUser(@HeaderMap headers: Map<String, String>, @Body profile: Profile): Single<String>

    @POST("users/login")
    fun login(@Body request: LoginRequest): Single<String>
}
