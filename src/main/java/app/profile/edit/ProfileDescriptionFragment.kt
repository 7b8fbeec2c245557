/*
 * Edits the free-text profile description, capped at 1000 characters. The description is read from
 * and written back to profile through copy, and the summary shows it only when it is not blank.
 * Completion requires hasBio.
 */
package app.profile.edit

import androidx.annotation.StringRes
import app.extensions.hasBio
import com.dravafen.igglo.R

class ProfileDescriptionFragment : BaseEditProfileDialog() {

    @StringRes
    private var freeDescriptionLabel: Int = R.string.profile_free_description_label

    private var descriptionHeading: Int = R.string.heading_description

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val labelRes: Int
        get() = freeDescriptionLabel

    override val headingRes: Int
        get() = descriptionHeading

    override fun updateSummary() {
        super.updateSummary()
        // A blank description, such as one holding only spaces, shows emptyString instead.
        setSummaryText(if (profile.description.isNotBlank()) profile.description else emptyString)
    }

    override fun setupFields() {
        addEditText(
                titleRes = R.string.profile_description_hint,
                getter = { profile.description },
                setter = { profile = profile.copy(description = it) },
                maxLength = 1000)

        // Appended to the inherited list, so this check applies alongside any the base class
        // defines.
        completionChecks += { profile.hasBio() }
    }
}
