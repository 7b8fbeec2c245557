/*
 * Formats a Profile into text by calling its smokingText extension with the context of the
 * supplied view.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.smokingText

internal class ProfileAboutMeSummaryFormatter(private val view: ProfileAboutMeView) :
    (Profile) -> String {
    override fun invoke(profile: Profile): String = profile.smokingText(view.context)
}
