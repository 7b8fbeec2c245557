/*
 * Lets a user ask for a password reset email for an address typed into a form. On a fresh start
 * the field is filled from a stored preference. Each edit re-checks the address and updates the
 * inline invalid-email message, the field's error state and the send button. Tapping send saves
 * the trimmed address under the same preference key and swaps the form for a spinner. It then
 * calls the anonymous API, and on success shows the sent dialog; on failure showEmailNotFound
 * picks an inline not-found message or a generic alert. Both subscriptions are disposed at
 * ON_DESTROY.
 */
package com.dravafen.igglo.activity

import android.app.AlertDialog
import android.os.Bundle
import android.transition.TransitionManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.util.isValidEmail
import com.dravafen.igglo.view.IggloFancyInput
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.ProfileScreenToolbar
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.uber.autodispose.android.lifecycle.autoDispose
import app.extensions.PrefsManager
import app.extensions.RestClient
import app.extensions.trimWhitespace
import app.dialog.FullscreenDialog
import app.dialog.PasswordResetDialog
import app.profile.showDialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import com.dravafen.igglo.internals.ApiException

class ResetPasswordActivity : BaseActivity()
  , FullscreenDialog.Listener
{
  private var loading = false
  // parentTitle and title back the screen category and screen name overrides above.
  private var parentTitle = "Login"

  override fun getScreenCategory() = parentTitle
  override fun getScreenName() = title

  private var title = "Reset Password"

  override fun onDialogDismissed(dialog: FullscreenDialog)
  {
    // Dismissing any FullscreenDialog shown by this activity also closes the reset screen.
    finish()
  }
  override fun onButtonClick(dialog: FullscreenDialog, button: FullscreenDialog.ButtonType) {}

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_reset_password)

    // Prefill only on first creation, so a recreated screen does not overwrite what the user had
    // typed with the stored value.
    if(savedInstanceState == null)
    {
      // This key is written again when sending, so the last address submitted is prefilled next
      // time; the default "" leaves the field blank.
      val address = PrefsManager.getString("com.dravafen.igglo.ProfileManager.email", "")
      findViewById<IggloFancyInput>(R.id.input_email)!!.text = address
    }

    val toolbar = findViewById<ProfileScreenToolbar>(R.id.toolbar)
    toolbar.findViewById<ImageButton>(R.id.back_button)!!
      .setOnClickListener { finish() }

    // Validate changes to the email field
    findViewById<IggloFancyInput>(R.id.input_email).textChanges()
      .autoDispose(this, Lifecycle.Event.ON_DESTROY)
      .subscribe(
      { text ->
        val validEmpty = text.trimWhitespace().isBlank()
        val validRegex = isValidEmail(text)

        // Blank input hides the message and sets no error; "abc" fails both checks, so the message
        // shows and the field is flagged; a valid address passes the regex and clears both.
        findViewById<TextView>(R.id.reset_password_invalid_email).setGone(validEmpty || validRegex)
        findViewById<IggloFancyInput>(R.id.input_email)!!.hasError = !validEmpty && !validRegex

        // Blank input leaves send disabled without showing an error, so the button is enabled only
        // for an address that passes isValidEmail.
        findViewById<Button>(R.id.button_send).isEnabled = validRegex

        // Editing the address clears an earlier not-found message
        findViewById<TextView>(R.id.reset_password_email_does_not_exist).setGone(true)
      },
      {
        // unexpected error
      })

    // Both outcomes stop the spinner before showing their result, so the form always comes back
    // after a reply.
    findViewById<Button>(R.id.button_send)!!.setOnClickListener { view ->

      // Hide the keyboard
      hideKeyboard()

      val address = findViewById<IggloFancyInput>(R.id.input_email)!!.text.trimWhitespace()
      // Stored before the request, so the address is kept even when the request fails.
      PrefsManager.putString("com.dravafen.igglo.ProfileManager.email", address)

      // Start the spinner
      setLoading(true)

      // Request the password reset for the address
      RestClient.anonApi.requestPasswordReset(address)
        .observeOn(AndroidSchedulers.mainThread())
        .autoDispose(this, Lifecycle.Event.ON_DESTROY)
        .subscribe(
        { _ ->
          // Stop the spinner
          setLoading(false)

          // Show the sent dialog
          showSentDialog(address)
        },
        { err ->
          // Stop the spinner
          setLoading(false)

          // A 404 shows the not-found message inline, anything else an error alert
          // The API's call adapter hands HTTP errors on as ApiException (toApiException).
          val httpError = err as? ApiException
          // Errors that are not ApiException, such as network failures, cast to null and take the
          // alert path.
          showEmailNotFound(httpError != null && httpError.response.code() == 404)
        })
    }
  }

  /**
   * Shows the password reset dialog for the given email
   */
  private fun showSentDialog(email: String)
  {
    val dialog = PasswordResetDialog().withEmail(email)
    dialog.showDialogFragment(supportFragmentManager)
  }

  // True flags the address as unknown inline; false clears that state and shows a generic alert.
  private fun showEmailNotFound(show: Boolean)
  {
    if(show)
    {
      val errorMessage = findViewById<TextView>(R.id.reset_password_email_does_not_exist)
      // setVisibleOrInvisible here, whereas the other paths use setGone to remove the message from
      // the layout.
      errorMessage.setVisibleOrInvisible(true)

      findViewById<IggloFancyInput>(R.id.input_email)!!.hasError = true
    }
    else
    {
      val errorMessage = findViewById<TextView>(R.id.reset_password_email_does_not_exist)
      errorMessage.setGone(true)
      findViewById<IggloFancyInput>(R.id.input_email)!!.hasError = false

      // Display a generic error alert
      AlertDialog.Builder(this)
        .setTitle(R.string.generic_error_title)
        .setMessage(R.string.reset_password_error_text)
        .setPositiveButton(android.R.string.ok)
        { _, _ ->
        }
        .show()
    }
  }

  private fun setLoading(loading: Boolean)
  {
    this.loading = loading
    val viewRoot = findViewById<LinearLayout>(R.id.layout_reset_password_root)
    // Must run before the visibility changes below, so the switch between form and spinner is
    // animated.
    TransitionManager.beginDelayedTransition(viewRoot)

    val form = findViewById<LinearLayout>(R.id.reset_password_form_layout)
    // Form and spinner are always toggled opposite each other, so exactly one of them is shown.
    form.setGone(this.loading)

    val progress = findViewById<IggloSpinner>(R.id.reset_password_progress_bar)
    progress.setGone(!this.loading)
  }
}
