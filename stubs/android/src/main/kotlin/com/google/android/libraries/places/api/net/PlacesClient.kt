// Stand-in for Google Places' PlacesClient (places SDK), which can't be had here.
package com.google.android.libraries.places.api.net

import android.content.Context

/** A handle on the places service for one application. */
class PlacesClient internal constructor(val context: Context)
