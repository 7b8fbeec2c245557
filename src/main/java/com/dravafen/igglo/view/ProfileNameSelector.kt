package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile

/**
 * Maps a profile to its occupation string, returned unchanged.
 */
internal object ProfileNameSelector : (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.occupation
}
