/*
 * Provides an empty setup hook on a companion object.
 */
package com.dravafen.igglo.util

import android.content.Context

class MapBootstrap {
    companion object {
        /** Currently does nothing. */
        fun setup(context: Context) {
        }
    }
}
