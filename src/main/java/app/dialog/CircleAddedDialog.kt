/*
 * Configures a teal full-screen dialog confirming that a circle was added, with a body text and
 * two flags that come from its argument bundle. withArguments has to run before the dialog is
 * shown. It picks the body string from the two flags and stores it, with the flags, in the bundle.
 * onConfigure later reads that bundle to set the body text and to send one analytics event.
 */
package app.dialog

import android.os.Bundle
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.segment.analytics.Properties

/**
 * Dialog shown after a circle has been added.
 */
class CircleAddedDialog : FullscreenDialog() {
    /**
     * Bundle keys that pass the chosen body text and both flags from withArguments to onConfigure.
     */
    companion object {
        private const val BODY_TEXT_KEY = "com.dravafen.igglo.dialog.CIRCLE_ADDED_BODY_TEXT"
        private const val JUST_SIGNED_UP_KEY =
            "com.dravafen.igglo.dialog.CIRCLE_ADDED_JUST_SIGNED_UP"
        private const val EMAIL_VALIDATION_PENDING =
            "com.dravafen.igglo.dialog.CIRCLE_ADDED_EMAIL_VALIDATION_PENDING"
    }

    override fun onConfigure() {
        applyTheme(R.color.tealish, R.color.white)
        setIllustration(R.drawable.awesome_illus)
        setTitle(R.string.circle_added_dialog_title)
        // Without arguments the body text is left unset, and both tracked flags fall back to
        // false.
        arguments?.let {
            setBodyText(it.getInt(BODY_TEXT_KEY))
        }
        addPrimaryButton(
            R.layout.view_dialog_button_solid_white_on_tealish,
            R.string.circle_added_dialog_button
        )

        // Sent every time onConfigure runs, which is once for each creation of the view.
        AnalyticsTracker.track(
            "Circle added dialog shown",
            Properties()
                .putValue(
                    "Email validation pending",
                    arguments?.getBoolean(EMAIL_VALIDATION_PENDING, false) ?: false
                )
                .putValue(
                    "Signed up through add circle flow",
                    arguments?.getBoolean(JUST_SIGNED_UP_KEY, false) ?: false
                )
        )
    }

    /**
     * Sets the arguments that choose the body text and the tracked flags.
     */
    fun withArguments(
        justSignedUp: Boolean, emailValidationPending: Boolean
    ): CircleAddedDialog {
        this.arguments = Bundle().apply {
            // Each flag pair picks one of four strings. For example, justSignedUp true with
            // emailValidationPending false gives the signed-up text, and false with false falls
            // through to the default text.
            val bodyText = when (justSignedUp to emailValidationPending) {
                true to false -> R.string.circle_added_dialog_signed_up_text
                false to true -> R.string.circle_pending_email_validation_text
                true to true -> R.string.circle_pending_email_validation_signed_up_text
                else -> R.string.circle_added_dialog_text
            }
            putInt(BODY_TEXT_KEY, bodyText)
            putBoolean(JUST_SIGNED_UP_KEY, justSignedUp)
            putBoolean(EMAIL_VALIDATION_PENDING, emailValidationPending)
        }
        return this
    }
}
