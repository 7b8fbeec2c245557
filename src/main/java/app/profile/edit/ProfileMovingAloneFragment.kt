/*
 * Edits who the user moves with: a yes/no choice for moving alone, plus a free-text field shown
 * only when "with someone" is chosen. The summary is refreshed from aboutMeText.
 */
package app.profile.edit

import android.transition.TransitionManager
import androidx.annotation.StringRes
import app.extensions.aboutMeText
import app.extensions.hasNickname
import com.dravafen.igglo.R
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.view.IggloFancyInput
import com.dravafen.igglo.view.isGone
import com.dravafen.igglo.view.setGone
import kotlinx.android.synthetic.main.dialog_edit_profile.*

class ProfileMovingAloneFragment : BaseEditProfileDialog() {
    @StringRes override val headingRes: Int = R.string.profile_edit_who_heading
    @StringRes override val labelRes: Int = R.string.profile_who_is_moving_label

    private var movingInput: IggloFancyInput? = null

    // Tri-state view of the profile: YES when moving_alone is set, NO when not alone but who has
    // text, otherwise UNKNOWN.
    private lateinit var movingAloneAsTristate: YesNoUnknown

    override fun updateSummary() {
        super.updateSummary()
        // The text input is only shown when moving with someone
        movingInput?.apply {
            // Animates only when visibility actually has to change. movingInput stays null until
            // setupFields runs, so this lateinit value is never read before it is set.
            if (isGone != (movingAloneAsTristate != YesNoUnknown.NO)) {
                TransitionManager.beginDelayedTransition(edit_profile_fields)
                setGone(movingAloneAsTristate != YesNoUnknown.NO)
            }
        }
        context?.apply {
            setSummaryText(profile.aboutMeText(this, emptyString))
        }
    }

    override fun setupFields() {
        movingAloneAsTristate = when {
            profile.moving_alone -> YesNoUnknown.YES
            profile.who.isNotBlank() -> YesNoUnknown.NO
            else -> YesNoUnknown.UNKNOWN
        }
        addYesNoRadioButtons(R.string.profile_edit_who_alone,
                R.string.profile_edit_who_with_someone,
                { movingAloneAsTristate },
                {
                    movingAloneAsTristate = it
                    // Both NO and UNKNOWN store moving_alone as false; who is kept as typed.
                    profile = profile.copy(moving_alone = it == YesNoUnknown.YES)
                })
        movingInput = addFancyTextInput(R.string.profile_edit_who_text_field_label,
                { profile.who },
                { profile = profile.copy(who = it) })?.apply { maxLength = 99 }
        completionChecks.add { profile.hasNickname() }
        // Initial visibility is set without a transition. For example, moving_alone false with who
        // "my sister" gives NO, so the field shows.
        movingInput?.setGone(movingAloneAsTristate != YesNoUnknown.NO)
    }
}
