/*
 * Teal fullscreen confirmation for extending a circle, with an illustration, title, body and one
 * primary button; each time onConfigure runs it also logs an analytics event.
 */
package app.dialog

import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R

public class ExtendCircleDialog : FullscreenDialog() {
    override fun onConfigure() {
        setIllustration(R.drawable.igglo_continue_your_circle)
        applyTheme(R.color.tealish, R.color.white)
        setTitle(R.string.extend_circle_dialog_title)
        setBodyText(R.string.extend_circle_dialog_text)
        addPrimaryButton(R.layout.view_dialog_button_solid_white_on_tealish, R.string.extend_circle_dialog_button)

        AnalyticsTracker.track("Extend circle confirmation dialog shown")
    }
}
