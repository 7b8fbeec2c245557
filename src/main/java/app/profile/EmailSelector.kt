/*
 * Maps a profile to its email; the fragment binds it as the email field's mapper.
 */
package app.profile

import com.dravafen.igglo.model.Profile

object EmailSelector : (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.email
}
