// Stand-in for Google Maps' LatLng (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model

/**
 * A point in degrees: latitude is clamped to [-90, 90], longitude is wrapped into [-180, 180).
 */
class LatLng(latitude: Double, longitude: Double) {
    @JvmField
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)

    @JvmField
    val longitude: Double = if (longitude >= -180.0 && longitude < 180.0) longitude
        else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?): Boolean =
        other is LatLng && latitude.toBits() == other.latitude.toBits() &&
                longitude.toBits() == other.longitude.toBits()

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"
}
