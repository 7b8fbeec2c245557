/*
 * Configures a fixed teal full-screen dialog that confirms a circle extension, with one OK button
 * that dismisses it, and tracks an event when shown.
 */
package app.dialog

import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R

class CircleExtendedDialog : FullscreenDialog() {
    override fun onConfigure() {
        setIllustration(R.drawable.igglo_circle_added)

        applyTheme(R.color.tealish, R.color.white)
        setTitle(R.string.circle_extension_confirmed_dialog_title)
        setBodyText(R.string.circle_extension_confirmed_dialog_text)
        addPrimaryButton(
            R.layout.view_dialog_button_solid_white_on_tealish,
            R.string.generic_button_ok
        )

        // Tracked on each creation of the view.
        AnalyticsTracker.track("Circle extended dialog shown")
    }
}
