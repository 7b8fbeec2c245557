package app.extensions

import com.dravafen.igglo.internals.LoginRequest
import com.dravafen.igglo.model.Profile
import me.a0_2
import ol.a_2
import ol.j_2
import ol.o_2

/**
 * Each method calls the relative path named in its annotation.
 */
interface UserApi {
    @o_2("users/password/reset")
    fun requestPasswordReset(@a_2 email: String): a0_2<Unit>

    @o_2("users/exists")
    fun userExists(@a_2 email: String): a0_2<Boolean>

    /**
     * Takes extra request headers along with the profile.
     */
    @o_2("users")
    fun createUser(@j_2 headers: Map<String, String>, @a_2 profile: Profile): a0_2<String>

    @o_2("users/login")
    fun login(@a_2 request: LoginRequest): a0_2<String>
}
