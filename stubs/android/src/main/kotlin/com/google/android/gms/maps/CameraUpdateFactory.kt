// Stand-in for Google Maps' CameraUpdate and CameraUpdateFactory (play-services-maps), which can't
// be had here.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.min

/** A camera change; GoogleMap works out the new position from its own size when applying it. */
class CameraUpdate internal constructor(internal val resolve: (GoogleMap) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }

    /** Fits the bounds into the map's padded area less padding px on each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val width = map.paddedWidth()
        val height = map.paddedHeight()
        check(width > 0 && height > 0) { "Map size can't be 0. Most likely, layout has not yet occurred for the map view." }
        fit(bounds, width, height, padding, map.density())
    }

    /** Fits the bounds into a box of width x height px less padding px on each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate =
        CameraUpdate { map -> fit(bounds, width, height, padding, map.density()) }

    private fun fit(bounds: LatLngBounds, width: Int, height: Int, padding: Int, density: Float): CameraPosition {
        val sw = bounds.southwest
        val ne = bounds.northeast
        var spanX = (ne.longitude - sw.longitude) / 360.0
        if (spanX < 0) spanX += 1.0
        val ySouth = Projection.mercatorY(sw.latitude)
        val yNorth = Projection.mercatorY(ne.latitude)
        val spanY = ySouth - yNorth
        val world = 256.0 * density
        val availableX = (width - 2 * padding).coerceAtLeast(1)
        val availableY = (height - 2 * padding).coerceAtLeast(1)
        val scale = min(
            if (spanX > 0) availableX / (spanX * world) else Double.MAX_VALUE,
            if (spanY > 0) availableY / (spanY * world) else Double.MAX_VALUE
        )
        val zoom = if (scale == Double.MAX_VALUE) GoogleMap.MAX_ZOOM else (ln(scale) / ln(2.0)).toFloat()
        val center = LatLng(
            Projection.latitudeOfMercatorY((ySouth + yNorth) / 2.0),
            sw.longitude + spanX * 180.0
        )
        return CameraPosition(center, zoom)
    }
}
