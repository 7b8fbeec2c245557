package dialog

import app.dialog.FullscreenDialog
import com.dravafen.igglo.R

/**
 * Invites a logged-out user to sign up before a circle is activated. The host (MapViewFragment)
 * opens the login screen when this dialog is dismissed.
 */
class SignUpDialog : FullscreenDialog() {

    override fun onConfigure() {
        applyTheme(R.color.watermelon, R.color.white)
        setTitle(R.string.sign_up_dialog_title)
        setBodyText(R.string.sign_up_dialog_body)
        addPrimaryButton(R.layout.view_dialog_button_solid_white_on_watermelon, R.string.sign_up_dialog_button)
        showCloseButton()
    }
}
