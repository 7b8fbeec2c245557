/*
 * A predicate on a Profile that delegates directly to its hasConsent extension.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile
import app.extensions.hasConsent

internal object ProfileValidityCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.hasConsent()
}
