/*
 * Predicate that returns whatever the profile's hasCountry() extension reports.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.hasCountry

internal object ProfileCheckFunction : (Profile) -> Boolean {
    override fun invoke(it: Profile): Boolean = it.hasCountry()
}
