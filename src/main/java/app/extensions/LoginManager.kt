/*
 * Keeps the user's JWT in preferences and memory, publishes whether one exists through
 * loggedInObservable, and runs the login and logout flows. First access runs init, which emits the
 * stored state and starts a server check of the token, so RestClient must be initialized before
 * then. Login saves the token from the anonymous API, then refreshes the profile through the
 * authenticated API, and clears the token on any failure. Logout merges every registered manager's
 * cleanup with push token unregistration and clears the token once they all finish or any of them
 * fails.
 */
package app.extensions

import android.annotation.SuppressLint
import android.util.Base64
import com.google.firebase.messaging.FirebaseMessaging
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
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

    /**
     * Stays true until a validation succeeds or the server reports the user as not registered, so
     * later calls to validateTokenIfNeeded can retry.
     */
    private var tokenValidationNeeded               = true
    private val managers                            = mutableListOf<ManagerBase>()
    private val disposables                         = CompositeDisposable()

    /**
     * An empty string means logged out; hasUserToken and loggedInObservable both test for
     * emptiness.
     */
    private var userToken: String                   = PrefsManager.getString(PREF_USER_TOKEN, "")
        private set

    private var notRegistered                       = false

    /**
     * Because this is a BehaviorRelay, each new subscriber immediately gets the latest logged-in
     * flag.
     */
    val loggedInObservable   = BehaviorRelay.create<Boolean>()

    init {
        loggedInObservable.accept(userToken.isNotEmpty())
        validateTokenIfNeeded()
    }

    fun hasUserToken() = userToken.isNotEmpty()

    fun getUserTokenValue() = userToken

    fun getIsNotRegistered() = notRegistered

    // JWT consists of 3 parts (payload is in the middle) delimited by dot and each part is base64 encoded
    private fun extractUserId(): String? {
        val userToken = userToken
        // For a token "aaa.bbb.ccc" the payload is "bbb"; a token without a dot, including the
        // empty one, yields null.
        val payload = userToken.split(".").getOrNull(1) ?: return null

        val payloadDecoded: JwtPayload? = try {
            String(Base64.decode(payload, Base64.URL_SAFE), Charset.forName("UTF-8"))
                .let { RestClient.moshiConverter.adapter(JwtPayload::class.java)?.fromJson(it) }
        } catch (e: RuntimeException) {
            null
        }

        return payloadDecoded?.user_id
    }

    /**
     * Recomputed from the current token on every read, so it becomes null after logout.
     */
    val userId: String? get() = extractUserId()

    fun setTokenValidationNeeded(d: Boolean) {
        tokenValidationNeeded = d
    }

    @SuppressLint("CheckResult")
    fun setNotRegistered(f: Boolean) {
        notRegistered = f
        // Only the true case triggers logout, and its result goes to the empty callbacks.
        if (f) {
            logOut().subscribe({ onLogOutComplete() }, { onLogOutError(it) })
        }
    }

    fun setUserToken(value: String) {
        // The early return stops a repeated value from rewriting prefs or re-emitting. For
        // example, after a failed login both onLoginError and clearTokenOnError set "", and the
        // second call does nothing.
        if (userToken == value)
            return

        userToken = value

        PrefsManager.putString(PREF_USER_TOKEN, value)

        loggedInObservable.accept(value.isNotEmpty())
    }

    private fun onLogOutComplete() { }
    private fun onLogOutError(e: Throwable) { }
    private fun onTokenValidated(unit: Unit) {
        LogUtil.debug("LoginManager", "validateTokenIfNeeded ok")
        setTokenValidationNeeded(false)
    }
    private fun onTokenValidationFailed(e: Throwable) {
        LogUtil.errorWithThrowable("LoginManager", "validateTokenIfNeeded failed", e)
        // Other failures leave validation pending, so a later call retries it.
        if (e is NotRegisteredException) {
            setNotRegistered(true)
            setTokenValidationNeeded(false)
        }
    }

    fun validateTokenIfNeeded() {
        if (hasUserToken() && tokenValidationNeeded) {
            disposables.add(RestClient.apiClient
                .validateUser()
                .subscribe(
                    { onTokenValidated(it) },
                    { onTokenValidationFailed(it) }))
        }
    }

    fun logOut(): Completable {
        LogUtil.debug("LoginManager", "logOut")

        disposables.clear()

        // Push unregistration errors are swallowed so they cannot fail the merge.
        val pushTokenCleanup: Completable = FirebaseMessaging.getInstance()
            .token
            .asMaybe()
            .flatMapCompletable { unregisterToken(it) }
            .onErrorResumeNext { Completable.complete() }

        val resetCleanupChain: MutableList<Completable> = managers.map { it.cleanup() }.toMutableList()

        resetCleanupChain.add(pushTokenCleanup)

        // doOnTerminate runs on both completion and error, so the token is cleared even when a
        // manager's cleanup fails.
        return Completable.merge(resetCleanupChain).doOnTerminate { clearSession() }
    }


    private fun clearSession() {
        LogUtil.debug("LoginManager", "logOut: doOnTerminate")
        AnalyticsTracker.clearPushToken()
        setUserToken("")
    }



    private fun unregisterToken(it: String) = RestClient.apiClient.unregisterPushNotifications(it).ignoreElement()

    //  LOGIN
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    fun registerManager(manager: ManagerBase) { managers.add(manager) }

    fun loginWithFacebook(token: String) : Completable {
        return performLogin(LoginRequest(null, LoginFederationType.FACEBOOK, FederationData(token, null)))
    }

    fun loginWithEmail(email: String, password: String) : Completable {
        return performLogin(LoginRequest(email, LoginFederationType.EMAIL, FederationData(null, password)))
    }

    private fun performLogin(request: LoginRequest): Completable {

        // The token is saved in doOnSuccess before the profile refresh because the authenticated
        // client's interceptor throws when no token is set.
        return RestClient.anonApi.login(request)
            .doOnSuccess ({ onLoginSuccess(it) })
            .doOnError ({ onLoginError(it) })
            .flatMap (::loadSessionAfterLogin)
            .doOnError (::clearTokenOnError)
            .ignoreElement()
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

    private fun loadSessionAfterLogin(it: String) =  ProfileManager.refreshProfile()
}
