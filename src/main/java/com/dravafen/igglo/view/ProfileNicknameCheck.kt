/*
 * Predicate object that reports whether a profile has a nickname, through the hasNickname
 * extension.
 */
package com.dravafen.igglo.view

import app.extensions.hasNickname
import com.dravafen.igglo.model.Profile

internal object ProfileNicknameCheck : (Profile) -> Boolean {
    override fun invoke(profile: Profile): Boolean = profile.hasNickname()
}
