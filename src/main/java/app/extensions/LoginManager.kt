package app.extensions

import android.annotation.SuppressLint
import android.util.Base64
import com.google.firebase.messaging.FirebaseMessaging
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.JwtPayload
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.internals.LoginRequest
import com.dravafen.igglo.internals.NotRegisteredException
import com.dravafen.igglo.util.LogUtil
import java.nio.charset.Charset

/**
 *
 *  Rules for login manager:
 *  - start reading user token from prefs at startup
 */
object LoginManager {

    const val PREF_USER_TOKEN                       = "com.dravafen.igglo.LoginManager.UserToken"

    private var tokenValidationNeeded               = true
    private val managers                            = mutableListOf<ManagerBase>()
    private val disposables                         = qe.b_2()

    /**
     * Read once when the object is first used. An empty string means no session. Later changes go
     * through setUserToken so the stored pref and loggedInObservable stay in step.
     */
    private var userToken: String                   = PrefsManager.instance.getString(PREF_USER_TOKEN, "")
        private set

    private var notRegistered                       = false

    val loggedInObservable   = zc.b_2.M0<Boolean>()

    /**
     * The stored token's presence is passed to loggedInObservable before validation starts. A
     * failed validation can then log out from that state.
     */
    init {
        loggedInObservable.c(userToken.isNotEmpty())
        validateTokenIfNeeded()
    }

    fun hasUserToken() = userToken.isNotEmpty()

    fun getUserTokenValue() = userToken

    fun getIsNotRegistered() = notRegistered

    // JWT consists of 3 parts (payload is in the middle) delimited by dot and each part is base64 encoded
    private fun extractUserId(): String? {
        // Local snapshot so the split and decode both work on one value.
        val userToken = userToken
        // A token with no dot has no payload and so no user id.
        val payload = userToken.split(".").getOrNull(1) ?: return null

        val payloadDecoded: JwtPayload? = try {
            // Malformed base64 throws IllegalArgumentException, which is a RuntimeException, so it
            // yields null.
            String(Base64.decode(payload, 0), Charset.forName("UTF-8"))
                .let { RestClient.moshiConverter.adapter(JwtPayload::class.java)?.fromJson(it) }
        } catch (e: RuntimeException) {
            null
        }

        return payloadDecoded?.userId
    }

    /**
     * Decoded again on every read. It is null when there is no token or the payload is
     * undecodable.
     */
    val userId: String? get() = extractUserId()

    fun setTokenValidationNeeded(d: Boolean) {
        tokenValidationNeeded = d
    }

    @SuppressLint("CheckResult")
    fun setNotRegistered(f: Boolean) {
        notRegistered = f
        // Only true triggers a logout. Clearing the flag has no other effect.
        if (f) {
            logOut().c({ onLogOutComplete() }, { onLogOutError(it) })
        }
    }

    fun setUserToken(value: String) {
        // Repeated values skip the pref write and the observable update, so subscribers see only
        // real changes.
        if (userToken == value)
            return

        userToken = value

        PrefsManager.instance.putString(PREF_USER_TOKEN, value)

        loggedInObservable.c(value.isNotEmpty())
    }

    private fun onLogOutComplete() { }
    private fun onLogOutError(e: Throwable) { }
    private fun onTokenValidated(unit: Unit) {
        LogUtil.debug("LoginManager", "validateTokenIfNeeded ok")
        setTokenValidationNeeded(false)
    }
    private fun onTokenValidationFailed(e: Throwable) {
        LogUtil.errorWithThrowable("LoginManager", "validateTokenIfNeeded failed", e)
        // Only NotRegisteredException stops further validation. Other failures leave
        // tokenValidationNeeded set, so a later call retries.
        if (e is NotRegisteredException) {
            setNotRegistered(true)
            setTokenValidationNeeded(false)
        }
    }

    fun validateTokenIfNeeded() {
        if (hasUserToken() && tokenValidationNeeded) {
            disposables.a(RestClient.apiClient
                .validateUser()
                .d(
                    { onTokenValidated(it) },
                    { onTokenValidationFailed(it) }))
        }
    }

    fun logOut(): me.b_2 {
        LogUtil.debug("LoginManager", "logOut")

        disposables.e()

        val pushTokenCleanup: me.b_2 = FirebaseMessaging.getInstance()
            .token
            .asMaybe()
            .j { unregisterToken(it) }
            .t ({ me.b_2.i() })

        // Cleanups from every registered manager run together with push-token unregistration.
        val resetCleanupChain: MutableList<me.b_2> = managers.map { it.cleanup() }.toMutableList()

        resetCleanupChain.add(pushTokenCleanup)

        return me.b_2.r(resetCleanupChain).o({ clearSession() })
    }


    /**
     * Emptying the token also passes false to loggedInObservable through setUserToken.
     */
    private fun clearSession() {
        LogUtil.debug("LoginManager", "logOut: doOnTerminate")
        AnalyticsTracker.instance.syncPushToken()
        setUserToken("")
    }



    private fun unregisterToken(it: String) = RestClient.apiClient.unregisterPushNotifications(it).A()

    //  LOGIN
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    fun registerManager(manager: ManagerBase) { managers.add(manager) }

    fun loginWithFacebook(token: String) : me.b_2 {
        return performLogin(LoginRequest(null, LoginFederationType.FACEBOOK, FederationData(token, null)))
    }

    fun loginWithEmail(email: String, password: String) : me.b_2 {
        return performLogin(LoginRequest(email, LoginFederationType.EMAIL, FederationData(null, password)))
    }

    /**
     * The token is stored before the profile refresh, which needs it for the Authorization header.
     * Failures of either the login or the refresh empty it again, so no token survives a
     * half-finished login.
     */
    private fun performLogin(request: LoginRequest): me.b_2 {

        return RestClient.anonApi.login(request)
            .s ({ onLoginSuccess(it) })
            .q ({ onLoginError(it) })
            .w (::loadSessionAfterLogin)
            .q (::clearTokenOnError)
            .A()
    }

    private fun onLoginSuccess(it: String) {
        LogUtil.debug("LoginManager", "login doOnNext")
        setUserToken(it)
    }

    private fun onLoginError(it: Throwable) {
        LogUtil.warning("LoginManager", "login doOnError: ${it}")
        setUserToken("")
    }

    private fun clearTokenOnError(e: Throwable) {
        setUserToken("")
    }

    private fun loadSessionAfterLogin(it: String) =  ProfileManager.instance.refreshProfile()
}
