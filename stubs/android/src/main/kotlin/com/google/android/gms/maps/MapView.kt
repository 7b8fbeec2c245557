// Stand-in for Google Maps' MapView (play-services-maps), which can't be had here.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * A view holding one GoogleMap. The map exists from onCreate on; getMapAsync callbacks run on the
 * main thread once it does. Draws a plain background and the markers; a drag pans the camera and
 * a tap on a marker goes to the marker click listener.
 */
class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val options: GoogleMapOptions? = null
) : FrameLayout(context, attrs) {

    constructor(context: Context, options: GoogleMapOptions?) : this(context, null, options)

    private var map: GoogleMap? = null
    private val pending = mutableListOf<OnMapReadyCallback>()
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var started = false
    private var resumed = false

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xED))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready != null) post { callback.onMapReady(ready) } else pending.add(callback)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        val created = map ?: GoogleMap(this, options).also { map = it }
        savedInstanceState?.getBundle(KEY_CAMERA)?.let {
            created.restoreCamera(
                CameraPosition(LatLng(it.getDouble("lat"), it.getDouble("lng")), it.getFloat("zoom"))
            )
        }
        val callbacks = pending.toList()
        pending.clear()
        callbacks.forEach { cb -> post { cb.onMapReady(created) } }
    }

    fun onSaveInstanceState(outState: Bundle) {
        val camera = map?.cameraPosition ?: return
        outState.putBundle(KEY_CAMERA, Bundle().apply {
            putDouble("lat", camera.target.latitude)
            putDouble("lng", camera.target.longitude)
            putFloat("zoom", camera.zoom)
        })
    }

    /**
     * These four lifecycle methods only set flags that nothing reads. Google Maps uses them to
     * start, pause and stop the map itself.
     */
    fun onStart() {
        started = true
    }

    fun onResume() {
        resumed = true
    }

    fun onPause() {
        resumed = false
    }

    fun onStop() {
        started = false
    }

    fun onLowMemory() {
        invalidate()
    }

    fun onDestroy() {
        map?.stopAnimation()
        map = null
        pending.clear()
    }

    /**
     * Only markers are drawn, over a plain background. A marker with no icon is skipped, where
     * Google Maps would draw its default pin.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val m = map ?: return
        val projection = m.projection
        m.markers.forEach { marker ->
            val drawable = marker.icon?.loadDrawable(context) ?: return@forEach
            val p = projection.toScreenLocation(marker.position)
            val w = drawable.intrinsicWidth.coerceAtLeast(1)
            val h = drawable.intrinsicHeight.coerceAtLeast(1)
            // Anchored at the bottom centre, like a pin.
            drawable.setBounds(p.x - w / 2, p.y - h, p.x + w / 2, p.y)
            drawable.alpha = (marker.alpha * 255).toInt().coerceIn(0, 255)
            drawable.draw(canvas)
        }
    }

    /**
     * Only one-finger drags and taps are handled. There is no pinch or double-tap zoom, which
     * Google Maps supports.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val m = map ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = lastX - event.x
                val dy = lastY - event.y
                if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) dragging = true
                if (dragging && m.uiSettings.isScrollGesturesEnabled) {
                    m.scrollBy(dx, dy)
                    lastX = event.x
                    lastY = event.y
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) {
                    val marker = m.markerAt(event.x, event.y, 24 * resources.displayMetrics.density)
                    if (marker != null) m.clickMarker(marker) else performClick()
                }
                dragging = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    private companion object {
        const val KEY_CAMERA = "com.google.android.gms.maps.MapView.camera"
    }
}
