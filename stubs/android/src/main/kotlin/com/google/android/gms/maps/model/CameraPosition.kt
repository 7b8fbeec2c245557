// Stand-in for Google Maps' CameraPosition (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model

/** Where the camera looks (target) and how close (zoom level, 0 = whole world in 256 dp). */
class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    override fun equals(other: Any?): Boolean =
        other is CameraPosition && target == other.target && zoom == other.zoom

    override fun hashCode(): Int = 31 * target.hashCode() + zoom.hashCode()

    override fun toString(): String = "CameraPosition{target=$target, zoom=$zoom}"

    companion object {
        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float): CameraPosition = CameraPosition(target, zoom)
    }
}
