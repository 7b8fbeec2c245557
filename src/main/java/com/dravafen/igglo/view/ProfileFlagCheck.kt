/*
 * A predicate on a Profile that delegates directly to its hasGender extension.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.hasGender

internal object ProfileFlagCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.hasGender()
}
