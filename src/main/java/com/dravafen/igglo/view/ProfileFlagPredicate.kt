/*
 * Predicate that returns whatever the profile's hasInterests() extension reports.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.hasInterests

internal object ProfileFlagPredicate : (Profile) -> Boolean {
    override fun invoke(it: Profile): Boolean = it.hasInterests()
}
