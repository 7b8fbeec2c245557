/*
 * Produces a profile's about-me text by joining its apartment features through
 * joinApartmentFeatures with the view's context.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.joinApartmentFeatures

internal class AboutMeTextFunction(
    private val view: ProfileAboutMeView
) : (Profile) -> String {
    override fun invoke(profile: Profile) : String =
        profile.joinApartmentFeatures(view.context)
}
