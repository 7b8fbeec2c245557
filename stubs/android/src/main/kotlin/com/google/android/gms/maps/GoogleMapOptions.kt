// Stand-in for Google Maps' GoogleMapOptions (play-services-maps), which can't be had here.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds

/** Settings a MapView starts its map with. */
class GoogleMapOptions {
    internal var camera: CameraPosition? = null
    internal var cameraTargetBounds: LatLngBounds? = null
    internal var mapType: Int = GoogleMap.MAP_TYPE_NORMAL
    internal var minZoom: Float? = null
    internal var maxZoom: Float? = null
    /**
     * Nothing in this stub reads this value, so no map toolbar ever appears, unlike Google Maps.
     */
    internal var mapToolbarEnabled: Boolean = true
    internal var rotateGestures: Boolean = true
    internal var tiltGestures: Boolean = true

    fun camera(camera: CameraPosition): GoogleMapOptions = apply { this.camera = camera }
    fun latLngBoundsForCameraTarget(bounds: LatLngBounds?): GoogleMapOptions = apply { cameraTargetBounds = bounds }
    fun mapType(mapType: Int): GoogleMapOptions = apply { this.mapType = mapType }
    fun minZoomPreference(zoom: Float): GoogleMapOptions = apply { minZoom = zoom }
    fun maxZoomPreference(zoom: Float): GoogleMapOptions = apply { maxZoom = zoom }
    fun mapToolbarEnabled(enabled: Boolean): GoogleMapOptions = apply { mapToolbarEnabled = enabled }
    fun rotateGesturesEnabled(enabled: Boolean): GoogleMapOptions = apply { rotateGestures = enabled }
    fun tiltGesturesEnabled(enabled: Boolean): GoogleMapOptions = apply { tiltGestures = enabled }
}
