// Stand-in for Google Maps' Marker (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model

/** A marker on a map; the map keeps it in its list of markers until removed. */
class Marker internal constructor(
    options: MarkerOptions,
    private val onRemove: (Marker) -> Unit
) {
    var position: LatLng = options.position ?: throw IllegalArgumentException("marker without position")
    var alpha: Float = options.alpha
    var icon: BitmapDescriptor? = options.icon
    var tag: Any? = null

    fun remove() = onRemove(this)
}
