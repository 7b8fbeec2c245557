// Stand-in for Google Maps' MarkerOptions (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model

/** The settings a marker is created with by GoogleMap.addMarker. */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var alpha: Float = 1f
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun alpha(alpha: Float): MarkerOptions = apply { this.alpha = alpha }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
}
