/*
 * Fullscreen error shown when purchase receipt validation fails. It offers a primary retry button
 * and a secondary contact-support button in watermelon-on-white styling, and logs an authorization
 * error event. Unlike the teal dialogs, it never calls applyTheme.
 */
package app.dialog

import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R

public class PurchaseValidationFailedDialog : FullscreenDialog() {
    override fun onConfigure() {
        setIllustration(R.drawable.oops_icon)
        setTitle(R.string.purchase_receipt_validation_failed_dialog_title)
        setBodyText(R.string.purchase_receipt_validation_failed_dialog_text)
        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.purchase_receipt_validation_failed_dialog_retry_button)
        addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.purchase_receipt_validation_failed_dialog_contact_support_button)

        AnalyticsTracker.track("Purchase authorization error")
    }
}
