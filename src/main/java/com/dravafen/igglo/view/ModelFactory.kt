package com.dravafen.igglo.view

import app.profile.edit.ProfileDescriptionFragment

/**
 * Builds a fresh free-description fragment on every call; no instance is shared.
 */
internal object ModelFactory : () -> ProfileDescriptionFragment {
    override fun invoke(): ProfileDescriptionFragment = ProfileDescriptionFragment()
}
