package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile

/**
 * The occupation row counts as filled when the occupation text is not blank.
 */
internal object OccupationFilledCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.occupation.isNotBlank()
}
