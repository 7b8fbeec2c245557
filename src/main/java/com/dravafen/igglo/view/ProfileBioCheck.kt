/*
 * Predicate object that reports whether a profile has a bio, through the hasBio extension.
 */
package com.dravafen.igglo.view

import app.extensions.hasBio
import com.dravafen.igglo.model.Profile

internal object ProfileBioCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.hasBio()
}
