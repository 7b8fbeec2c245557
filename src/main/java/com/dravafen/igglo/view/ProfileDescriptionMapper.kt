/*
 * Maps a profile to its description string, read directly from the profile property.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile

internal object ProfileDescriptionMapper : (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.description
}
