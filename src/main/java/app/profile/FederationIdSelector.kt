/*
 * Returns the profile's federation password, or an empty string when federation data is null.
 */
package app.profile

import com.dravafen.igglo.model.Profile

object FederationIdSelector : (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.federation_data?.password ?: ""
}
