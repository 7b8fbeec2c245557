/*
 * Holds fixed map coordinates: a default center and a bounding box.
 */
package com.dravafen.igglo.util

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Default values for Google Maps.
 */
object MapDefaults {

    val defaultCenter = LatLng(60.25, 24.93)

    /**
     * Southwest corner first, then northeast.
     */
    val finlandBounds: LatLngBounds =
        LatLngBounds(LatLng(59.3, 19.3), LatLng(70.1, 31.8))

}
