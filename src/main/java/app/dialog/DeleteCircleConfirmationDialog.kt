package app.dialog

import com.dravafen.igglo.R
import app.extensions.AnalyticsTracker

/**
 * Dialog for the "DeleteCircle" flow - asks the user for a confirmation before deleting a circle.
 */
class DeleteCircleConfirmationDialog : FullscreenDialog() {
    /**
     * Only fixed content and buttons here; unlike account deletion, no blockers are checked.
     */
    override fun onConfigure() {
        // set content of the dialog
        setIllustration(R.drawable.delete_circle_icon)
        setTitle(R.string.delete_circle_button_confirmation_title)
        setBodyText(R.string.delete_circle_button_confirmation_text)

        // set confirm and cancel buttons
        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.delete_circle_button_confirmation_confirm_button)
        addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.delete_circle_button_confirmation_cancel_button)
        // Tracked each time the dialog is configured.
        AnalyticsTracker.track("Delete circle dialog shown")
    }
}
