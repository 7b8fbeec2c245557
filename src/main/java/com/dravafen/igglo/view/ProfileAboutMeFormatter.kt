/*
 * Formats a Profile into text by calling its petsText extension with the context of the supplied
 * view.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.petsText

internal class ProfileAboutMeFormatter(private val view: ProfileAboutMeView) :
    (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.petsText(view.context)
}
