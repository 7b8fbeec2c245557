/*
 * Builds the pets step of the profile editor: a yes/no choice bound to has_pets and a free-text
 * description bound to pet_description, each connected to profile through getter and setter
 * lambdas. The description is shown only when has_pets is YES. A completion check requires either
 * NO or a description that is not blank. updateSummary keeps the visibility in step with the
 * answer and animates only when it actually changes.
 */
package app.profile.edit

import android.transition.TransitionManager
import android.widget.LinearLayout
import app.extensions.petsText
import com.dravafen.igglo.R
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.view.IggloFancyInput
import com.dravafen.igglo.view.isGone
import com.dravafen.igglo.view.setGone

class PetsFilterFragment : BaseEditProfileDialog() {
    private var petsInput: IggloFancyInput? = null

    override val labelRes: Int = R.string.profile_pets_label

    override val headingRes: Int = R.string.profile_edit_pets_heading

    override fun setupFields() {
        addYesNoRadioButtons(
            R.string.profile_edit_pets_yes,
            R.string.profile_edit_pets_no,
            { profile.has_pets },
            { profile = profile.copy(has_pets = it) }
        )

        petsInput = addFancyTextInput(
            R.string.profile_edit_pets_description_hint,
            { profile.pet_description },
            { profile = profile.copy(pet_description = it) },
            true
        )?.apply {
            maxLength = 999
        }

        completionChecks.add {
            // UNKNOWN, like YES, passes only if a description is present, even when the field is
            // hidden.
            profile.has_pets == YesNoUnknown.NO
                || profile.pet_description.isNotBlank()
        }

        // Sets the starting visibility without animation.
        petsInput?.setGone(profile.has_pets != YesNoUnknown.YES)
    }

    override fun updateSummary() {
        super.updateSummary()

        petsInput?.let {
            // Starts a transition only when the visibility must flip, so ordinary summary
            // refreshes do not animate.
            if (it.isGone != (profile.has_pets != YesNoUnknown.YES)) {
                TransitionManager.beginDelayedTransition(
                    requireView().findViewById<LinearLayout>(R.id.radio_buttons)
                )
                it.setGone(profile.has_pets != YesNoUnknown.YES)
            }
        }

        // Returns before setting the text if the fragment has no context.
        setSummaryText(profile.petsText(context ?: return, emptyString))
    }
}
