/*
 * Shows a confirmation for deleting rental history, with delete and cancel buttons whose actions
 * are left to the base dialog because no listeners are attached here.
 */
package app.dialog

import com.dravafen.igglo.R

class DeleteRentalHistoryDialog : FullscreenDialog() {

    override fun onConfigure() {
        setIllustration(R.drawable.are_you_sure_icon)

        setTitle(R.string.rental_history_delete_confirmation_dialog_title)
        setBodyText(R.string.rental_history_delete_confirmation_dialog_text)

        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.rental_history_delete_confirmation_dialog_delete_button)

        addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.rental_history_delete_confirmation_dialog_cancel_button)
    }
}
