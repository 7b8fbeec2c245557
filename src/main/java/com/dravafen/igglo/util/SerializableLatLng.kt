/*
 * Holds latitude and longitude as a Serializable data class that converts to and from the Maps
 * LatLng.
 */
package com.dravafen.igglo.util

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

data class SerializableLatLng(val latitude: Double, val longitude: Double) : Serializable {
    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    companion object {
        // NaN fails both range checks, so this value is never valid.
        private val INVALID = SerializableLatLng(Double.NaN, Double.NaN)

        @JvmStatic
        val invalid: SerializableLatLng
            get() = INVALID
    }

    /**
     * Both bounds are inclusive.
     */
    fun isValid(): Boolean =
        (latitude in -90.0..90.0) && (longitude in -180.0..180.0)
    fun toLatLng(): LatLng = LatLng(latitude, longitude)
}
