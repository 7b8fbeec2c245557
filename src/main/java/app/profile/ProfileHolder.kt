package app.profile

import com.dravafen.igglo.model.Profile

/**
 * getProfile returns null while no profile is held; setProfile never accepts null.
 */
interface ProfileHolder {

    fun getProfile(): Profile?
    fun setProfile(p: Profile)
}
