/*
 * Predicate object that reports whether a profile has a description, by delegating to the
 * hasDescription extension.
 */
package com.dravafen.igglo.view

import app.extensions.hasDescription
import com.dravafen.igglo.model.Profile

internal object ProfileDescriptionCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.hasDescription()
}
