/*
 * Builds a new InterestsEditFragment each time it is invoked, as a factory function.
 */
package com.dravafen.igglo.view

import app.profile.edit.InterestsEditFragment

internal object InterestsEditFragmentFactory : () -> InterestsEditFragment {
    override fun invoke(): InterestsEditFragment = InterestsEditFragment()
}
