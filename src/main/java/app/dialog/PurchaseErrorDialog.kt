/*
 * Shows a fullscreen error dialog for an unknown purchase failure, with an illustration, a title,
 * body text, a support button and an OK button. It records an analytics event every time
 * onConfigure runs.
 */
package app.dialog

import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R

class PurchaseErrorDialog : FullscreenDialog() {
    override fun onConfigure() {
        setIllustration(R.drawable.oops_icon)
        setTitle(R.string.unknown_purchasing_error_dialog_title)
        setBodyText(R.string.unknown_purchasing_error_dialog_text)
        addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.unknown_purchasing_error_dialog_contact_support_button)
        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.unknown_purchasing_error_dialog_ok)
        AnalyticsTracker.track("Unknown purchase error")
    }
}
