/*
 * Shows a teal full-screen confirmation after sign-up. Its body text and analytics event depend on
 * whether email validation is still pending, a flag that withEmailValidationPending stores in the
 * fragment arguments.
 */
package app.dialog

import android.os.Bundle
import com.dravafen.igglo.R
import app.extensions.AnalyticsTracker

class AccountCreatedDialog : FullscreenDialog() {

    override fun onConfigure() {
        applyTheme(R.color.tealish, R.color.white)
        setIllustration(R.drawable.your_signed_up_illus)

        setTitle(R.string.account_created_dialog_title)

        // Missing arguments and a missing key both count as not pending.
        val isEmailValidationPending = arguments?.getBoolean(EMAIL_VALIDATION_PENDING) ?: false

        this.setBodyText(if (isEmailValidationPending)
            R.string.account_created_dialog_pending_email_validation
        else
            R.string.account_created_dialog_body
        )

        this.addPrimaryButton(R.layout.view_dialog_button_solid_white_on_tealish, R.string.generic_button_ok)

        if (isEmailValidationPending) {
            AnalyticsTracker.track("Account created dialog shown (pending email validation)")
        } else {
            AnalyticsTracker.track("Account created dialog shown")
        }
    }

    /**
     * Replaces the whole arguments bundle and returns this for chaining, so it must be called
     * before the dialog is shown.
     */
    fun withEmailValidationPending(emailValidationPending: Boolean): AccountCreatedDialog {
        val arguments = Bundle()
        arguments.putBoolean(EMAIL_VALIDATION_PENDING, emailValidationPending)
        this.arguments = arguments
        return this
    }

    companion object {
        private const val EMAIL_VALIDATION_PENDING = "com.dravafen.igglo.dialog.EMAIL_VALIDATION_PENDING"
    }
}
