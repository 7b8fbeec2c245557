/*
 * Fullscreen confirmation after a password reset request. withEmail stores the address in the
 * arguments bundle, and onConfigure inserts it into the body text with an Avenir Black typeface
 * span, then adds a primary button and logs an analytics event.
 */
package app.dialog

import android.os.Bundle
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.dravafen.igglo.util.FormatUtils
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils

public class PasswordResetDialog : FullscreenDialog() {
    override fun onConfigure() {
        // Without an attached context nothing is configured, since the font asset and the string
        // resource both need it.
        val provider = context ?: return

        applyTheme(R.color.tealish, R.color.white)
        setIllustration(R.drawable.nearlythere_illus)
        setTitle(R.string.reset_password_confirmation_header)

        val typeface = TypefaceUtils.load(provider.assets, "fonts/Avenir-Black.otf")
        val bodyText = provider.getString(R.string.reset_password_confirmation_body)

        // The address is the only format argument, and an empty string is used when none was
        // stored.
        setBodyText(FormatUtils.formatWithSpan(bodyText, arrayOf<Any?>(arguments?.getString(BUNDLE_KEY_EMAIL_ADDRESS) ?: ""), CalligraphyTypefaceSpan(typeface)))

        addPrimaryButton(R.layout.view_dialog_button_solid_white_on_tealish, R.string.circle_added_dialog_button)

        AnalyticsTracker.track("Password reset confirmation dialog shown")
    }

    public fun withEmail(email: String): PasswordResetDialog {
        val args = Bundle()
        args.putString(BUNDLE_KEY_EMAIL_ADDRESS, email)
        // Replaces any existing arguments bundle.
        arguments = args
        return this
    }

    companion object {
        private const val BUNDLE_KEY_EMAIL_ADDRESS = "com.dravafen.igglo.dialog.EMAIL_ADDRESS"
    }

}
