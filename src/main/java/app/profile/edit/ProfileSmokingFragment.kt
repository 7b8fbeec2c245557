/*
 * Edits the profile's smoking answer with two radio buttons, where each pick replaces profile with
 * an updated copy, and shows smokingText as the summary, falling back to emptyString.
 */
package app.profile.edit

import androidx.annotation.StringRes
import app.extensions.smokingText
import com.dravafen.igglo.R

class ProfileSmokingFragment : BaseEditProfileDialog() {
    @StringRes override val headingRes: Int = R.string.profile_edit_smoking_heading
    @StringRes override val labelRes: Int = R.string.profile_smoking_label

    override fun updateSummary() {
        super.updateSummary()
        // The summary is left unchanged when no context is attached.
        context?.apply {
            setSummaryText(profile.smokingText(this, emptyString))
        }
    }

    override fun setupFields() {
        addYesNoRadioButtons(
                R.string.profile_edit_smoking_yes,
                R.string.profile_edit_smoking_no,
                { profile.smoking },
                { profile = profile.copy(smoking = it) })
    }
}
