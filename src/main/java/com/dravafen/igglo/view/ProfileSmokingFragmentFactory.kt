/*
 * Zero-argument factory that creates a new ProfileSmokingFragment instance on each call, never
 * reusing one.
 */
package com.dravafen.igglo.view

import app.profile.edit.ProfileSmokingFragment

internal object ProfileSmokingFragmentFactory : () -> ProfileSmokingFragment {
    override fun invoke(): ProfileSmokingFragment = ProfileSmokingFragment()
}
