/*
 * Copies a profile with its email replaced by the email field's trimmed text; requireView throws
 * when the fragment has no view.
 */
package app.profile

import app.extensions.trimWhitespace
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.view.IggloFancyInput

class ProfileEmailUpdater (private val fragment: ProfileRegWithEmailFragment) : (Profile) -> Profile {
    override fun invoke(profile: Profile): Profile {
        return profile.copy(email = fragment.requireView().findViewById<IggloFancyInput>(R.id.email_field).text.trimWhitespace())
    }
}
