// Stand-in for Google Maps' GoogleMap (play-services-maps), which can't be had here.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONException

/**
 * The map shown by a MapView: camera, padding, zoom limits, style and markers are kept here; the
 * projection follows the view's size. Camera changes are applied at once; the move and idle
 * listeners and an animation's callback are told on the main thread right after.
 */
class GoogleMap internal constructor(private val view: MapView, options: GoogleMapOptions?) {
    private val handler = Handler(Looper.getMainLooper())
    private val markerList = mutableListOf<Marker>()
    private var paddingLeft = 0
    private var paddingTop = 0
    private var paddingRight = 0
    private var paddingBottom = 0
    private var minZoom: Float = options?.minZoom ?: MIN_ZOOM
    private var maxZoom: Float = options?.maxZoom ?: MAX_ZOOM
    private val targetBounds = options?.cameraTargetBounds
    private var moveListener: OnCameraMoveListener? = null
    private var idleListener: OnCameraIdleListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var runningCallback: CancelableCallback? = null
    private var pendingIdle: Runnable? = null

    /**
     * Only stored here: the view draws the same plain background for every type, and no map tiles.
     * Google Maps changes the tiles it shows to match the type.
     */
    var mapType: Int = options?.mapType ?: MAP_TYPE_NORMAL
    var mapStyle: MapStyleOptions? = null
        private set

    /**
     * Of these flags, MapView reads only isScrollGesturesEnabled. Zoom, rotate and tilt gestures
     * are never handled here, so setting them changes nothing, unlike Google Maps.
     */
    val uiSettings = UiSettings().apply {
        if (options != null) {
            isRotateGesturesEnabled = options.rotateGestures
            isTiltGesturesEnabled = options.tiltGestures
        }
    }

    var cameraPosition: CameraPosition =
        clamp(options?.camera ?: CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM))
        private set

    val markers: List<Marker> get() = markerList.toList()

    val projection: Projection
        get() = Projection(
            cameraPosition.target, cameraPosition.zoom,
            paddingLeft + paddedWidth() / 2.0, paddingTop + paddedHeight() / 2.0, density()
        )

    internal fun density(): Float = view.resources.displayMetrics.density
    internal fun paddedWidth(): Int = view.width - paddingLeft - paddingRight
    internal fun paddedHeight(): Int = view.height - paddingTop - paddingBottom

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        paddingLeft = left
        paddingTop = top
        paddingRight = right
        paddingBottom = bottom
        view.invalidate()
    }

    /** False when the style is not a JSON array of rules; the old style then stays. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null) {
            try {
                style.rules
            } catch (e: JSONException) {
                return false
            }
        }
        mapStyle = style
        view.invalidate()
        return true
    }

    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (maxZoom < minZoom) maxZoom = minZoom
        cameraPosition = clamp(cameraPosition)
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        if (minZoom > maxZoom) minZoom = maxZoom
        cameraPosition = clamp(cameraPosition)
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        moveListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idleListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options) { markerList.remove(it); view.invalidate() }
        markerList.add(marker)
        view.invalidate()
        return marker
    }

    fun clear() {
        markerList.clear()
        view.invalidate()
    }

    fun moveCamera(update: CameraUpdate) {
        cancelRunning()
        applyCamera(update.resolve(this))
    }

    /**
     * With no duration given, this stub uses 0 ms, so the callback's onFinish is posted right
     * away. Google Maps animates over its own default duration.
     */
    fun animateCamera(update: CameraUpdate) = animateCamera(update, null)

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) = animateCamera(update, 0, callback)

    /** The camera takes its new place at once; the callback hears of it after [durationMs]. */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        // The move listener is posted once and the camera jumps straight to the target. Google
        // Maps moves the camera in steps and calls onCameraMove repeatedly while it does.
        cancelRunning()
        runningCallback = callback
        applyCamera(update.resolve(this))
        if (callback != null) {
            handler.postDelayed({
                if (runningCallback === callback) {
                    runningCallback = null
                    callback.onFinish()
                }
            }, durationMs.toLong())
        }
    }

    fun stopAnimation() = cancelRunning()

    private fun cancelRunning() {
        val callback = runningCallback ?: return
        runningCallback = null
        callback.onCancel()
    }

    /** Moves the camera by a number of pixels (a drag on the view). */
    internal fun scrollBy(dx: Float, dy: Float) {
        val current = projection
        val center = current.toScreenLocation(cameraPosition.target)
        center.offset(dx.toInt(), dy.toInt())
        applyCamera(CameraPosition(current.fromScreenLocation(center), cameraPosition.zoom))
    }

    /** The marker drawn nearest to the point, within the given pixel distance. */
    internal fun markerAt(x: Float, y: Float, slop: Float): Marker? {
        val p = projection
        return markerList.lastOrNull {
            val s = p.toScreenLocation(it.position)
            val dx = s.x - x
            val dy = s.y - y
            dx * dx + dy * dy <= slop * slop
        }
    }

    internal fun clickMarker(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    internal fun restoreCamera(position: CameraPosition) {
        cameraPosition = clamp(position)
    }

    private fun applyCamera(position: CameraPosition) {
        cameraPosition = clamp(position)
        view.invalidate()
        handler.post { moveListener?.onCameraMove() }
        pendingIdle?.let { handler.removeCallbacks(it) }
        val idle = Runnable {
            pendingIdle = null
            idleListener?.onCameraIdle()
        }
        pendingIdle = idle
        handler.post(idle)
    }

    private fun clamp(position: CameraPosition): CameraPosition {
        var target = position.target
        targetBounds?.let { b ->
            if (!b.contains(target)) {
                target = LatLng(
                    target.latitude.coerceIn(b.southwest.latitude, b.northeast.latitude),
                    if (b.southwest.longitude <= b.northeast.longitude)
                        target.longitude.coerceIn(b.southwest.longitude, b.northeast.longitude)
                    else target.longitude
                )
            }
        }
        return CameraPosition(target, position.zoom.coerceIn(minZoom, maxZoom))
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        internal const val MIN_ZOOM = 2f
        internal const val MAX_ZOOM = 21f
    }
}
