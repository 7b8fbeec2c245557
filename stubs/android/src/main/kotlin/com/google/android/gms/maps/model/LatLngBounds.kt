// Stand-in for Google Maps' LatLngBounds (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model

/**
 * A latitude/longitude rectangle. When southwest.longitude > northeast.longitude the box crosses
 * the 180th meridian.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    /**
     * Unlike Google Maps' LatLngBounds, this stub has no including() method and is not Parcelable,
     * so it can't be passed in a Bundle or Intent.
     */
    init {
        require(northeast.latitude >= southwest.latitude) {
            "southern latitude exceeds northern latitude (${southwest.latitude} > ${northeast.latitude})"
        }
    }

    val center: LatLng
        get() {
            val lat = (southwest.latitude + northeast.latitude) / 2.0
            val east = if (southwest.longitude <= northeast.longitude) northeast.longitude
                else northeast.longitude + 360.0
            return LatLng(lat, (southwest.longitude + east) / 2.0)
        }

    fun contains(point: LatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude && containsLongitude(point.longitude)

    private fun containsLongitude(lng: Double): Boolean =
        if (southwest.longitude <= northeast.longitude) lng in southwest.longitude..northeast.longitude
        else lng >= southwest.longitude || lng <= northeast.longitude

    override fun equals(other: Any?): Boolean =
        other is LatLngBounds && southwest == other.southwest && northeast == other.northeast

    override fun hashCode(): Int = 31 * southwest.hashCode() + northeast.hashCode()

    override fun toString(): String = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    /** Grows a box around every included point, taking the shorter way round in longitude. */
    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            val lng = point.longitude
            if (west.isNaN()) {
                west = lng
                east = lng
            } else if (!inLongitudeRange(lng)) {
                // Widen toward whichever side needs the smaller extension.
                if (((west - lng) + 360.0) % 360.0 < ((lng - east) + 360.0) % 360.0) west = lng else east = lng
            }
            return this
        }

        private fun inLongitudeRange(lng: Double): Boolean =
            if (west <= east) lng in west..east else lng >= west || lng <= east

        fun build(): LatLngBounds {
            check(!west.isNaN()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
