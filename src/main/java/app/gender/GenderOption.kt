package app.gender

import android.content.Context
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Gender

/**
 * One choice of the gender picker: the shown label and the value stored, a Gender constant name.
 * UNSET is not offered; it stands for "not chosen".
 */
class GenderOption(val label: CharSequence, val value: String) {

    companion object {
        fun getOptions(context: Context): List<GenderOption> = listOf(
            GenderOption(context.getString(R.string.gender_female), Gender.FEMALE.name),
            GenderOption(context.getString(R.string.gender_male), Gender.MALE.name),
            GenderOption(context.getString(R.string.gender_undefined), Gender.UNDEFINED.name)
        )
    }
}
