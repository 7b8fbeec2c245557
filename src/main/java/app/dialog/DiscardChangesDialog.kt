/*
 * Asks whether to discard unsaved profile changes, offering discard and stay buttons, and records
 * an analytics event whenever the dialog content is configured.
 */
package app.dialog

import com.dravafen.igglo.R
import app.extensions.AnalyticsTracker

class DiscardChangesDialog : FullscreenDialog() {

    override fun onConfigure() {
        setIllustration(R.drawable.are_you_sure_icon)

        setTitle(R.string.profile_discard_changes_dialog_title)
        setBodyText(R.string.profile_discard_changes_dialog_body)

        addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.profile_discard_changes_dialog_discard_button)
        addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.profile_discard_changes_dialog_stay_button)

        // Fires on every onConfigure call, not once per user decision.
        AnalyticsTracker.track("Discard profile changes dialog shown")
    }
}
