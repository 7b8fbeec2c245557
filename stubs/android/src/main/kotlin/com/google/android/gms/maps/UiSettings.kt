// Stand-in for Google Maps' UiSettings (play-services-maps), which can't be had here.
package com.google.android.gms.maps

/** Which touch gestures and controls the map takes; MapView reads these on each touch. */
class UiSettings internal constructor() {
    var isZoomControlsEnabled: Boolean = true
    var isScrollGesturesEnabled: Boolean = true
    var isZoomGesturesEnabled: Boolean = true
    var isRotateGesturesEnabled: Boolean = true
    var isTiltGesturesEnabled: Boolean = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isScrollGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
        isRotateGesturesEnabled = enabled
        isTiltGesturesEnabled = enabled
    }
}
