/*
 * Maps a profile to its education string, returned unchanged.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.Profile

internal object ProfileStringSelector : (Profile) -> String {
    override fun invoke(it: Profile): String = it.education
}
