/*
 * Maps a profile to its why string, read directly from the profile property.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile

internal object ProfileWhyMapper : (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.why
}
