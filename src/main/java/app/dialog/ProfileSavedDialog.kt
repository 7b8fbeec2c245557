/*
 * Teal fullscreen confirmation that a profile was saved, with an illustration, title, body and a
 * single OK button; an analytics event is logged on each configure.
 */
package app.dialog

import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R

public class ProfileSavedDialog : FullscreenDialog() {
    override fun onConfigure() {
        applyTheme(R.color.tealish, R.color.white)

        setIllustration(R.drawable.cool_illus)
        setTitle(R.string.profile_saved_dialog_title)
        setBodyText(R.string.profile_saved_dialog_body)
        addPrimaryButton(R.layout.view_dialog_button_solid_white_on_tealish, R.string.generic_button_ok)

        AnalyticsTracker.track("Profile saved dialog shown")
    }
}
