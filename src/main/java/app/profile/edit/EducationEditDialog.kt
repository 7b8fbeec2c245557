/*
 * Dialog that edits the profile's education text through a single input capped at 99 characters.
 * The summary shows the text, or the placeholder when it is blank. Save is enabled only when the
 * profile has a country.
 */
package app.profile.edit

import app.extensions.hasCountry
import com.dravafen.igglo.R

class EducationEditDialog : BaseEditProfileDialog() {

    override val headingRes: Int
        get() = R.string.profile_edit_education_heading

    override val labelRes: Int
        get() = R.string.profile_education_label

    /**
     * Runs after each change, so the summary follows typing.
     */
    override fun updateSummary() {
        super.updateSummary()
        setSummaryText(
            if (profile.education.isNotBlank()) profile.education else emptyString
        )
    }

    override fun setupFields() {
        addFancyTextInput(
            titleText = R.string.profile_education_label,
            getter = { profile.education },
            setter = { profile = profile.copy(education = it) },
            nextOnDone = true
        ).maxLength = 99

        // This check reads `profile` again on every run, so it sees the latest copy made by the
        // setter.
        completionChecks.add { profile.hasCountry() }
    }
}
