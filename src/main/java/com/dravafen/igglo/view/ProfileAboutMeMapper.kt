/*
 * Turns a profile into its about-me text, using the context of the given about-me view for
 * resources.
 */
package com.dravafen.igglo.view

import app.extensions.aboutMeText
import com.dravafen.igglo.model.Profile

internal class ProfileAboutMeMapper(private val aboutMeView: ProfileAboutMeView) : (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.aboutMeText(aboutMeView.context)
}
