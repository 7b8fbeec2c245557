/*
 * Zero-argument factory that creates a new ProfileMovingAloneFragment instance on each call, never
 * reusing one.
 */
package com.dravafen.igglo.view

import app.profile.edit.ProfileMovingAloneFragment

internal object ProfileMovingAloneFragmentFactory : () -> ProfileMovingAloneFragment {
    override fun invoke(): ProfileMovingAloneFragment = ProfileMovingAloneFragment()
}
