/*
 * Configures a teal full-screen deposit dialog whose body is HTML with tappable links. An inflated
 * info view, a close button and a primary button follow the body, and each button dismisses the
 * dialog.
 */
package app.dialog

import android.text.method.LinkMovementMethod
import app.extensions.fromHtml
import app.profile.getThemeColor
import com.dravafen.igglo.R
import kotlinx.android.synthetic.main.dialog_fullscreen.*

class DepositDialog : FullscreenDialog() {
    // Mutable values for the screen name and category reported by AnalyticsFragment.
    override var screenName = "Deposit"
    override var screenCategory = "Intro"

    override fun onConfigure() {
        super.onConfigure()
        applyTheme(R.color.tealish, R.color.white)
        setTitle(R.string.profile_view_deposit_card_title)

        setIllustration(R.drawable.deposit_status_get)
        // The body is set directly rather than through setBodyText, so the converted HTML can
        // carry links. LinkMovementMethod makes those links respond to taps, and the link color
        // matches the white text.
        fullscreen_dialog_body.text = fromHtml(getString(R.string.get_deposit_dialog_body))
        fullscreen_dialog_body.movementMethod = LinkMovementMethod.getInstance()
        fullscreen_dialog_body.setLinkTextColor(getThemeColor(R.color.white))

        // Passing the content layout as parent with attach false keeps the view unattached, so
        // addContentView attaches it with its own margins.
        val view =
            layoutInflater.inflate(
                R.layout.dialog_get_deposit_info,
                fullscreen_dialog_content_layout,
                false
            )
        addContentView(view)
        showCloseButton()

        addPrimaryButton(
            R.layout.view_dialog_button_solid_white_on_tealish,
            R.string.get_deposit_dialog_check_eligibility_button
        )
    }
}
