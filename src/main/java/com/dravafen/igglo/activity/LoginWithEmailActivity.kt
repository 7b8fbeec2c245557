/*
 * Signs a user in with an email address and password, and finishes with RESULT_OK once the login
 * succeeds. onCreate pre-fills the email from PrefsManager and wires Rx streams over the two text
 * fields: one flags an invalid email as the user types, the other combines both fields to enable
 * the login button. attemptLogin saves the trimmed email and calls LoginManager, showing progress
 * until the call ends; the result goes to onLoginSucceeded or onLoginFailed. All subscriptions are
 * disposed at ON_DESTROY.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.NotRegisteredException
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.isValidEmail
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import app.profile.Resettable
import app.extensions.AnalyticsTracker
import app.extensions.LoginManager
import app.extensions.PrefsManager
import app.extensions.showNetworkErrorDialog
import app.extensions.trimWhitespace
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import kotlinx.android.synthetic.main.activity_login_with_email.*

class LoginWithEmailActivity : BaseActivity(), Resettable {


    // Runs on every combined change of either field: it clears the error left by a failed login,
    // and marks the email only when it is non-empty and rejected by isValidEmail.
    // updateEmailValidity also writes email_field.hasError.
    private fun onCredentialsChanged(credentials: Pair<String, Boolean>) {
        val (first, _) = credentials
        login_failed_text.setGone(true)
        password_field.hasError = false

        email_field.hasError = !isValidEmail(first) && first.isNotEmpty()
    }

    private fun openResetPassword(view: View) {
        startActivity(Intent(this, ResetPasswordActivity::class.java))
    }

    private fun attemptLogin(view: View) {
        hideKeyboard()

        // The email is saved before the request, so onCreate can pre-fill it next time whether or
        // not the login succeeds; the password is sent untrimmed.
        val email = email_field.text.trimWhitespace()
        PrefsManager.putString("com.dravafen.igglo.ProfileManager.email", email)
        // Progress is shown on subscribe, and doFinally hides it after either success or error.
        LoginManager.loginWithEmail(email, password_field.text)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showLoginProgress)
                .doFinally(this::hideLoginProgress)
                .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(this::onLoginSucceeded, this::onLoginFailed)
    }

    private fun showLoginProgress(disposable: Disposable) { setLoadingState(true) }

    private fun hideLoginProgress() { setLoadingState(false) }

    private fun onLoginSucceeded() {
        val userId = LoginManager.userId
        if (userId != null) {
            AnalyticsTracker.identify(userId)
        }
        // RESULT_OK tells the caller that the login succeeded
        reset()
    }

    // Logs the failure, then lets showError pick the UI to show.
    private fun onLoginFailed(e: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "loginEmailUser failed", e)
        showError(e)
    }

    // Returns true for text that is non-blank yet rejected by isValidEmail, so the result is
    // passed to updateEmailValidity as hasError; empty or blank text returns false and shows no
    // error.
    private fun isValidEmailInput(it: String): Boolean {
        return !it.isBlank() && !isValidEmail(it)
    }

    private fun updateEmailValidity(hasError: Boolean) {
        invalid_email.setGone(!hasError)
        email_field.hasError = hasError
    }

    private fun onTextChangeError(e: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "textChanges onError", e)
    }

    private fun setLoadingState(loading: Boolean) {
        // Animates the layout change in email_layout_container while the button toggles its
        // progress state.
        TransitionManager.beginDelayedTransition(email_layout_container)

        login_button.showProgress = loading
    }

    private fun showError(e: Throwable) {
        LogUtil.debug(getTag(), "showError $e")
        // NotRegisteredException marks both fields and shows the failure text; any other error
        // opens the generic network dialog.
        when (e) {
            is NotRegisteredException -> {
                login_failed_text.setVisibleOrInvisible(true)
                email_field.hasError = true
                password_field.hasError = true
            }
            else -> showNetworkErrorDialog(this)
        }
    }

    override fun getScreenCategory() = title
    override fun getScreenName() = subtitle
    // Closes the screen with RESULT_CANCELED, unlike reset, which reports RESULT_OK.
    override fun clearViewCache() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_email)

        email_toolbar.findViewById<ImageButton>(R.id.exit_icon).setOnClickListener({ finish() })

        // Pre-fills only on a fresh start, so text restored after recreation is not overwritten.
        if (savedInstanceState == null) {
            email_field.text = PrefsManager.getString("com.dravafen.igglo.ProfileManager.email", "")
        }

        login_button.setOnClickListener(this::attemptLogin)

        email_field
                .textChanges()
                .map(this::isValidEmailInput)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(this::updateEmailValidity, this::onTextChangeError)

        // combineLatest emits only after both fields have produced a value, and then on every
        // change. The email is trimmed, but the password only reports whether it is non-blank.
        val formValidity = Observables.combineLatest(
                email_field.textChanges(),
                password_field.textChanges().map(String::isNotBlank)
        ) { a: String, b: Boolean -> Pair(a.trimWhitespace(), b) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onCredentialsChanged)
                .map(this::isFormValid)
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))

        formValidity.subscribe(login_button::setEnabled)

        forgot_password_button.setOnClickListener(this::openResetPassword)
    }

    // For example, an email accepted by isValidEmail with a blank password gives (email, false),
    // which returns false and disables the button.
    private fun isFormValid(credentials: Pair<String, Boolean>): Boolean {
        val (email, passwordNotEmpty) = credentials
        return isValidEmail(email) && passwordNotEmpty
    }

    // Ends the screen with RESULT_OK; onLoginSucceeded calls it after identifying the user.
    override fun reset() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private var title = "Login"
    private var subtitle = "Login With Email"
}
