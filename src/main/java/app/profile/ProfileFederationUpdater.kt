/*
 * Copies a profile with new federation data holding the password field's text and the federation
 * type set to EMAIL. Unlike the email updater, it does not trim the text. The fragment's view must
 * exist, because requireView throws otherwise.
 */
package app.profile

import com.dravafen.igglo.R
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.view.IggloFancyInput

class ProfileFederationUpdater(private val fragment: ProfileRegWithEmailFragment) : (Profile) -> Profile {
    override fun invoke(profile: Profile): Profile {
        val value = fragment.requireView().findViewById<IggloFancyInput>(R.id.password_field).text

        return profile.copy(
            federation_data = FederationData(
                password = value,
            ),
            federation_type = LoginFederationType.EMAIL
        )
    }
}
