/*
 * Keeps the user's profile in memory, mirrors it as JSON in preferences and pushes it into
 * profileResource, the cached network resource that reloads it. In this file every write goes
 * through the currentProfile setter, whether from a fetch, a saved diff, a registration or a local
 * edit. loadCachedProfile restores the stored copy and refreshes it when a user token exists;
 * onCleanup clears resource, memory and preferences.
 */
package app.extensions

import android.content.Context
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.internals.NotRegisteredException
import com.dravafen.igglo.internals.DepositLoadState
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.UserStatus
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.util.LogUtil
import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.moshi.JsonDataException
import com.uber.autodispose.autoDispose
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal object ProfileManager : ManagerBase() {
    private const val PREFS_PROFILE = "com.dravafen.igglo.ProfileManager.oldProfile"

    /**
     * Starts false; isLoggedIn reads its latest value, falling back to false.
     */
    val loggedInSubject: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    val isLoggedIn: Boolean get() = loggedInSubject.value ?: false

    /** True while ProfileActivity saves the profile or uploads its image. */
    val updateInProgressObservable: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    /**
     * Currently held profile. Is empty until a profile is loaded.
     */
    var currentProfile = Profile.EMPTY
        set(value) {
            LogUtil.debug("ProfileManager", "New profile: $value")

            // Assigning an equal profile is a no-op, so nothing is rewritten or re-emitted.
            if (field != value) {
                field = value

                if (value != Profile.EMPTY) {
                    val adapter = RestClient.moshiConverter.adapter(Profile::class.java)
                    val json = adapter?.toJson(value)
                    // A null adapter result is stored as an empty string, which loadCachedProfile
                    // treats as no stored profile.
                    PrefsManager.putString(PREFS_PROFILE, json ?: "")
                    profileResource.value = value
                } else {
                    // Setting EMPTY only drops the stored copy; profileResource keeps its last
                    // value.
                    PrefsManager.remove(PREFS_PROFILE)
                }
            }
        }

    val profileResource: CachedResource<Profile> = object : CachedResource<Profile>(Profile()) {
        override val name = "Profile"
        override fun createRequest(): Single<Profile> = RestClient.api.getProfile()
                .doOnError {
                    // A NotRegisteredException flags LoginManager before the error propagates; a
                    // successful fetch becomes the current profile.
                    if (it is NotRegisteredException) {
                        LoginManager.setNotRegistered(true)
                    }
                }.doOnSuccess {
                    currentProfile = it
                }
    }

    val profileResourceSubject: BehaviorRelay<Profile> = profileResource.valueChanges

    val profileStatus: Observable<DepositLoadState> get() = profileResource.stateSubject

    /**
     * Changes only the local profile; no request is sent.
     */
    fun updateWeightClasses(progress: Int) {
        currentProfile = currentProfile.copy(
                available_circles = progress
        )
    }

    fun saveProfileDiff(profile: Profile) = this.currentProfile.diffFrom(profile).let {
        when {
            // An empty diff returns the given profile without a request; otherwise the update is
            // cut short by cleanup and the local profile is replaced only after the request
            // succeeds.
            it.isEmpty -> Single.just(profile)
            else -> RestClient.api.updateProfile(it)
                    .takeUntil(cleanupCompletable)
                    .doOnSuccess {
                        currentProfile = profile
                    }
        }
    }

    fun refreshProfile() = profileResource.refresh().doOnSuccess { currentProfile = it }

    /**
     * Sends the bytes as a multipart part named image with a JPEG media type and a fixed file
     * name.
     */
    fun uploadProfileImage(imageData: ByteArray) = RestClient.api.uploadProfileImage(
            MultipartBody.Part.createFormData(
                    "image",
                    "filename_not_important.jpg",
                    imageData.toRequestBody(
                            "image/jpeg".toMediaTypeOrNull()
                    )
            )
    )

    override fun onCleanup(): Completable {
        profileResource.onLoggedOut()
        // The setter already removes the stored JSON; the extra remove covers a profile that was
        // already EMPTY, when the setter does nothing.
        currentProfile = Profile.EMPTY
        PrefsManager.remove(PREFS_PROFILE)
        return Completable.complete()
    }

    fun registerAnonymous(profile: Profile) = RestClient.anonApi.createUser(
            mapOf(
                    "Igglo-Analytics-AnonymousID" to AnalyticsTracker.loginCtx()
            ).filterValues { it != null }
                    .mapValues { it.value!! },
            profile
    ).doOnSuccess { userId ->
        LoginManager.setUserToken(userId)
        // Email sign-ups start unverified, every other federation type starts active; the token is
        // saved before the profile.
        currentProfile = profile.copy(
                status = when (profile.federation_type) {
                    LoginFederationType.EMAIL -> UserStatus.UNVERIFIED
                    else -> UserStatus.ACTIVE
                }
        )
    }

    /**
     * After the delete request succeeds the user is logged out; the logout's outcome, including
     * errors, is ignored.
     */
    fun fetchRegistrationStatus() = RestClient.api.deleteUser().doOnSuccess {
        LoginManager.logOut()
                .subscribe(
                        { },
                        { }
                )
    }

    fun loadCachedProfile(context: Context) {
        // Nothing happens when no JSON is stored; a null parse keeps the current profile and
        // malformed JSON is logged and skipped.
        PrefsManager.getString(PREFS_PROFILE, "").takeIf { it.isNotEmpty() }?.let {
            try {
                currentProfile = RestClient.moshiConverter.adapter(Profile::class.java)?.fromJson(it)
                        ?: currentProfile
            } catch (e: JsonDataException) {
                LogUtil.warningWithThrowable("ProfileManager", "Failed to load old profile from SharedPreferences", e)
            }
        }

        // The network refresh runs only with a user token, retries with the given message
        // resource, and ends on cleanup.
        if (LoginManager.hasUserToken()) {
            refreshProfile()
                    .retryObservableWithResId(context, R.string.generic_failed_to_retrieve_profile_text)
                    .autoDispose(cleanupCompletable)
                    .subscribe(
                            this::onProfileLoaded,
                            this::logProfileFetchError
                    )
        }
    }

    fun setStatus(status: YesNoUnknown = YesNoUnknown.YES) {
        currentProfile = currentProfile.copy(securely_authenticated = status)
    }

    fun setLoggedIn(loggedIn: Boolean) {
        loggedInSubject.accept(loggedIn)
    }

    private fun onProfileLoaded(it: Profile) {
    }

    private fun logProfileFetchError(it: Throwable) {
        LogUtil.errorWithThrowable("ProfileManager", "Failed to fetch the user profile", it)
    }

    init {
        LoginManager.registerManager(this)

        profileResource.observeLoginStatus()
    }
}
