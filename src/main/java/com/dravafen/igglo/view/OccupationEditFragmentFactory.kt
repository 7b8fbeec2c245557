/*
 * Builds a new OccupationEditFragment each time it is invoked, as a factory function.
 */
package com.dravafen.igglo.view

import app.profile.edit.OccupationEditFragment

internal object OccupationEditFragmentFactory : () -> OccupationEditFragment {
    override fun invoke(): OccupationEditFragment = OccupationEditFragment()
}
