/*
 * Edits the free-text reason for moving, capped at 255 characters, and shows it as the summary, or
 * shows emptyString while it is blank.
 */
package app.profile.edit

import androidx.annotation.StringRes
import app.extensions.hasDescription
import com.dravafen.igglo.R

class ProfileWhyMovingFragment : BaseEditProfileDialog() {
    @StringRes override val headingRes: Int = R.string.profile_edit_why_moving_heading
    @StringRes override val labelRes: Int = R.string.profile_why_are_you_moving_label

    override fun updateSummary() {
        super.updateSummary()
        setSummaryText(if (profile.why.isBlank()) emptyString else profile.why)
    }

    override fun setupFields() {
        addEditText(R.string.profile_edit_why_moving_hint,
                { profile.why },
                { profile = profile.copy(why = it) },
                maxLength = 255)
        // Registers hasDescription on the edited profile as an extra completion check.
        completionChecks.add { profile.hasDescription() }
    }
}
