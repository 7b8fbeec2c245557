/*
 * Zero-argument factory that creates a new ProfileWhyMovingFragment instance on each call, never
 * reusing one.
 */
package com.dravafen.igglo.view

import app.profile.edit.ProfileWhyMovingFragment

internal object ProfileWhyMovingFragmentFactory : () -> ProfileWhyMovingFragment {
    override fun invoke(): ProfileWhyMovingFragment = ProfileWhyMovingFragment()
}
