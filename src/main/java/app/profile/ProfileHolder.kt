package app.profile

import com.dravafen.igglo.model.Profile

/**
 * Holds the profile being edited; assigning it replaces the held profile.
 */
interface ProfileHolder {

    var profile: Profile
}
