/*
 * Supplies a fresh PetsFilterFragment each time it is invoked.
 */
package com.dravafen.igglo.view

import app.profile.edit.PetsFilterFragment

internal object EditorModelFactory : () -> PetsFilterFragment {
    override fun invoke(): PetsFilterFragment = PetsFilterFragment()
}
