/*
 * Edits the profile's occupation through one text input capped at 99 characters, writing each
 * change straight into profile via copy, and shows the occupation as the summary.
 */
package app.profile.edit

import androidx.annotation.StringRes
import app.extensions.hasName
import com.dravafen.igglo.R

class OccupationEditFragment : BaseEditProfileDialog() {

    @StringRes
    override val labelRes = R.string.profile_occupation_label

    @StringRes
    override val headingRes = R.string.profile_edit_occupation_heading


    override fun updateSummary() {
        super.updateSummary()

        // A blank occupation, including whitespace-only text, shows emptyString instead of the raw
        // value.
        val value = if (profile.occupation.isBlank()) {
            emptyString
        } else {
            profile.occupation
        }
        setSummaryText(value)
    }

    override fun setupFields() {
        addFancyTextInput(
                R.string.profile_occupation_label,
                getter = { profile.occupation },
                setter = { profile = profile.copy(occupation = it) }
        ).maxLength = 99

        completionChecks.add { profile.hasName() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
