/*
 * Predicate object that reports whether a profile has a name, through the hasName extension.
 */
package com.dravafen.igglo.view

import app.extensions.hasName
import com.dravafen.igglo.model.Profile

internal object ProfileNameCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.hasName()
}
