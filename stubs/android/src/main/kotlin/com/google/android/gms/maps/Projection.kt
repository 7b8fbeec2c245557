// Stand-in for Google Maps' Projection (play-services-maps), which can't be had here.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Maps coordinates to view pixels and back for one camera (Web Mercator, a world of
 * 256 dp * 2^zoom); the camera target sits at the centre of the padded area. A snapshot: it does
 * not follow later camera moves.
 */
class Projection internal constructor(
    private val target: LatLng,
    zoom: Float,
    private val centerX: Double,
    private val centerY: Double,
    density: Float
) {
    private val worldSize: Double = 256.0 * density * 2.0.pow(zoom.toDouble())

    fun toScreenLocation(location: LatLng): Point {
        var dx = worldX(location.longitude) - worldX(target.longitude)
        // Take the nearer copy of the world horizontally.
        if (dx > worldSize / 2) dx -= worldSize else if (dx < -worldSize / 2) dx += worldSize
        val dy = worldY(location.latitude) - worldY(target.latitude)
        return Point((centerX + dx).roundToInt(), (centerY + dy).roundToInt())
    }

    fun fromScreenLocation(point: Point): LatLng {
        val x = worldX(target.longitude) + (point.x - centerX)
        val y = worldY(target.latitude) + (point.y - centerY)
        return LatLng(latitudeOf(y), x / worldSize * 360.0 - 180.0)
    }

    private fun worldX(longitude: Double): Double = (longitude + 180.0) / 360.0 * worldSize

    private fun worldY(latitude: Double): Double = mercatorY(latitude) * worldSize

    private fun latitudeOf(y: Double): Double {
        val n = PI * (1.0 - 2.0 * y / worldSize)
        return Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
    }

    internal companion object {
        const val MAX_LATITUDE = 85.05112878

        /** Mercator y of a latitude on a world of size 1 (0 = north edge, 1 = south edge). */
        fun mercatorY(latitude: Double): Double {
            val s = sin(Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
            return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
        }

        fun latitudeOfMercatorY(y: Double): Double {
            val n = PI * (1.0 - 2.0 * y)
            return Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
        }
    }
}
