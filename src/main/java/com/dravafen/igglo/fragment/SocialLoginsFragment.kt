/*
 * Runs the Facebook sign-in button of a listing screen and carries a Facebook login through to
 * either an app session or a new-profile form. A click starts the Facebook SDK login, and its
 * result arrives in onActivityResult, which passes it to callbackManager so the callback
 * registered in onCreate fires. On success the token goes to the app's LoginManager. A
 * NotRegisteredException then triggers requestUserProfile, which stores a draft Profile and opens
 * ProfileActivity, whose result returns through onActivityResult again.
 */
package com.dravafen.igglo.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.ProfileActivity
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.internals.NotRegisteredException
import com.dravafen.igglo.model.Gender
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.uber.autodispose.android.lifecycle.autoDispose

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale

import app.profile.BaseListingFragment
import app.profile.Resettable
import app.extensions.AnalyticsTracker
import app.extensions.parseDate
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.getZeroCalendar

import org.json.JSONObject

import spans.AlignedImageSpan

class SocialLoginsFragment : BaseListingFragment() {
    private var loading: Boolean = false
    /**
     * Created once per fragment and shared by registerCallback in onCreate and by
     * onActivityResult; results fed to a different instance would not reach the callback.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Fully qualified because the imported simple name LoginManager refers to the app's own
     * object, used in onSuccess.
     */
    private val loginManager = com.facebook.login.LoginManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered in onCreate so it is in place before any button click can start a login.
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                setLoading(false)
            }

            override fun onError(error: FacebookException) {
                setLoading(false)
                AlertDialog.Builder(context)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .setMessage(R.string.login_view_login_with_facebook_failed)
                    .show()
            }

            override fun onSuccess(result: LoginResult) {
                setLoading(false)

                // Exchanges the Facebook token for an app session; results are observed on the
                // main thread and dropped once the fragment reaches ON_DESTROY.
                LoginManager
                    .loginWithFacebook(result.accessToken.token)
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this@SocialLoginsFragment, Lifecycle.Event.ON_DESTROY)
                    .subscribe(
                        {
                            LogUtil.debug(TAG, "loginFacebookUser success")
                            if (context != null) {
                                LoginManager.userId?.let { userId ->
                                    AnalyticsTracker.identify(userId)
                                }
                            }
                            (activity as? Resettable)?.reset()
                        }
                    ) { error ->
                        LogUtil.error(TAG, "loginFacebookUser onError $error")
                        // An unknown Facebook user has to fill in a profile first
                        if (error is NotRegisteredException) {
                            // The same access token is used to fetch profile fields and is later
                            // stored as the profile's federation data.
                            requestUserProfile(result.accessToken)
                        } else {
                            Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
                        }
                    }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_social_logins, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The leading space is replaced by the Facebook logo
        val text = SpannableString(" " + getString(R.string.login_view_facebook_login_button))
        // Bounds must be set for the span to draw at the image's size; drawable is null when the
        // fragment has no context.
        val drawable = context?.getDrawable(R.drawable.facebook_logo_2020_padded)?.apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        // The span covers index 0 to 1, exactly the one leading space.
        text.setSpan(AlignedImageSpan(drawable, 2), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        view.findViewById<ButtonWithProgressBar>(R.id.facebook_login_button).apply {
            setTextWithBufferType(text, TextView.BufferType.SPANNABLE)
        }

        view.findViewById<ButtonWithProgressBar>(R.id.facebook_login_button).setOnClickListener {
            // The loading flag ignores taps while a Facebook login is under way; onCancel, onError
            // and onSuccess each clear it.
            if (!loading) {
                setLoading(true)
                // Beyond the public profile, these permissions cover the email and birthday fields
                // that requestUserProfile asks for.
                loginManager.logInWithReadPermissions(this, listOf("public_profile", "email", "user_birthday"))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.debug(TAG, "onActivityResult $requestCode $resultCode")
        // Every result is passed on first so the Facebook callbacks can fire; the registration
        // request code is then checked on its own.
        callbackManager.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_REGISTER_PROFILE) {
            // A successful profile form resets the host just as a finished login does; any other
            // result code only clears its view cache.
            if (resultCode == Activity.RESULT_OK) {
                (activity as? Resettable)?.reset()
            } else {
                (activity as? Resettable)?.clearViewCache()
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        this.loading = loading
        // view is null before onCreateView and after the view is destroyed, so in those cases only
        // the flag changes.
        view?.findViewById<ButtonWithProgressBar>(R.id.facebook_login_button)?.showProgress = loading
    }

    /**
     * Runs the Graph request asynchronously; its callback either builds the profile draft and
     * opens the form, or shows a failure toast.
     */
    fun requestUserProfile(accessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(accessToken) { data: JSONObject?, response: GraphResponse? ->
            if (response?.error == null && data != null) {
                // An absent birthday gives an empty string, and whenever parseDate yields null,
                // getZeroCalendar fills birth_date instead.
                val birthDateString = data.optString("birthday", "")
                val birthDate = parseDate(birthDateString)
                // Follows picture.data.url; a missing level at any step gives an empty string,
                // which becomes Uri.EMPTY rather than a parsed Uri.
                val picture = data.optJSONObject("picture")
                    ?.optJSONObject("data")
                    ?.optString("url") ?: ""
                val imageUrl = if (picture.isEmpty())
                    android.net.Uri.EMPTY
                else android.net.Uri.parse(picture)

                ProfileManager.currentProfile = Profile(
                    name = data.optString("name", ""),
                    image = imageUrl,
                    birth_date = birthDate ?: getZeroCalendar(),
                    gender = try {
                        // Example: "female" becomes "FEMALE" and maps if Gender has that constant;
                        // an absent gender gives "", which throws and falls to UNSET. Locale.US
                        // keeps the case mapping independent of the device locale.
                        Gender.valueOf(data.optString("gender").uppercase(Locale.US))
                    } catch (e: IllegalArgumentException) {
                        Gender.UNSET
                    },
                    email = data.optString("email"),
                    federation_type = LoginFederationType.FACEBOOK,
                    federation_data = FederationData(accessToken.token),
                )
                activity?.let {
                    val intent = Intent(it, ProfileActivity::class.java)
                    intent.putExtra("com.dravafen.igglo.ProfileEditActivity.withEmailRegistering", false)
                    intent.putExtra(SIGNING_UP_TO_ADD_CIRCLE, isSigningUpToAddCircle)
                    startActivityForResult(
                        intent,
                        REQUEST_REGISTER_PROFILE
                    )
                }
            } else {
                context?.apply {
                    Toast.makeText(
                        this,
                        getString(R.string.login_view_login_with_facebook_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        val parameters = Bundle()
        parameters.putString("fields", "name,email,birthday,gender,picture.width(512)")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Read on each access from the host's intent; it is false when the fragment is detached or the
     * extra is unset.
     */
    private val isSigningUpToAddCircle: Boolean
        get() = activity?.intent?.getBooleanExtra(SIGNING_UP_TO_ADD_CIRCLE, false) ?: false

    companion object {
        private const val TAG = "SocialLoginsFragment"
        private const val SIGNING_UP_TO_ADD_CIRCLE = "com.dravafen.igglo.activity.SIGNING_UP_TO_ADD_CIRCLE"
        /**
         * Request code matched in onActivityResult to recognise the profile form's result.
         */
        private const val REQUEST_REGISTER_PROFILE = 101
    }
}
