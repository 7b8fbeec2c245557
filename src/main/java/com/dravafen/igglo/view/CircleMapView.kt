/*
 * A RelativeLayout that shows a Google map under a fixed on-screen circle and turns that circle
 * into a map center and a radius in meters for picking a search area. Camera move and idle
 * listeners call updateCircleGeometry, which projects the viewport center and a point on the
 * circle into coordinates, caps the radius at MAX_RADIUS, resizes the overlay views and publishes
 * the radius and a CameraMoveEvent through relays. Camera moves asked for before the map is ready
 * or sized are kept as pending bounds and replayed from onMapReady or onLayout. The host must
 * forward MapView lifecycle calls, with restoreMapState first because it calls mapView.onCreate
 * and release last, while the savedState delegates carry zoom state, the draft circle, padding and
 * the visible bounds across recreation.
 */
package com.dravafen.igglo.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.FormatUtils
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.MapDefaults
import com.dravafen.igglo.util.MapMarkerManager
import com.dravafen.igglo.util.getThemeColor
import app.extensions.distanceTo
import app.extensions.includeCircle
import app.extensions.includeSearch
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import viewstate.nullableSavedState
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class CircleMapView(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs) {

    /**
     * Built in init rather than inflated, so that GoogleMapOptions (zoom limits, camera target
     * bounds, start camera) can be passed to its constructor.
     */
    private val mapView: MapView
    /**
     * Sits at z -0.5, between the map and the inflated overlay children, and is handed to
     * MapMarkerManager together with the map in onMapReady.
     */
    private val noLayout: NoLayout

    // --- Saved with the view state ---
    var zoomed by savedState(false)
    /**
     * Written by storeDraftCircle and setupForEditingLocation and read by restoreDraftCircle and
     * zoomToDraftCircle.
     */
    var draftCircle: DraftCircle? by nullableSavedState()
    /**
     * Set true by showRadiusIndicator and false by resetCircle; onRestoreInstanceState shows the
     * indicator again when it comes back true.
     */
    private var isRadiusIndicatorShown by savedState(false)
    /**
     * Filled in onSaveInstanceState just before saveState runs, consumed by
     * restoreSavedCameraPosition and then cleared so it is applied only once.
     */
    private var savedCameraPosition: MapCameraPosition? by nullableSavedState()
    /**
     * Before onMapReady the overlay is still null, so onMapReady applies a non-empty value itself.
     */
    var hideSearchId: String = ""
        set(newValue) {
            field = newValue
            searchOverlay?.setQuery(newValue)
        }

    // --- Non-derivable runtime state ---
    private var googleMap: GoogleMap? = null
    /**
     * True only while this view moves the camera itself, so updateCircleGeometry reports
     * movedByUser = false for those moves.
     */
    private var movingProgrammatically = false
    /**
     * Holds the fade-in AnimatorSet from restoreDraftCircle; resetCircle and
     * startAddCircleAnimation end it before starting anything new.
     */
    private var circleAnimator: Animator? = null
    /**
     * Map coordinate under the viewport center from the last geometry pass; while null,
     * storeDraftCircle, confirmCircle and zoomToDraftArea return without doing anything.
     */
    private var centerLatLng: LatLng? = null
    /**
     * Non-null while addCircle waits for zoomToDraftArea before starting the animation; it doubles
     * as the busy flag read by canAddCircle and confirmCircle.
     */
    private var addCircleDelayedRunnable: Runnable? = null
    /**
     * Created in onMapReady, so it is null until the map is ready, and each use goes through a
     * safe call.
     */
    private var searchOverlay: MapMarkerManager? = null

    /**
     * A PublishRelay keeps no value, so a subscriber only sees geometry updates made after it
     * subscribes.
     */
    private val cameraMoveSubject: PublishRelay<CameraMoveEvent> = PublishRelay.create()
    fun getCameraMoveEvents() = cameraMoveSubject

    /** Whether the add-circle animation has been triggered; null in edit mode. */
    private val animationTriggeredSubject: BehaviorRelay<Boolean>? =
        if (isInEditMode) null else BehaviorRelay.createDefault(false)

    // Reused points for screen-to-map projections
    private val centerPixel = Point()
    private val pointOnCircle = Point()

    companion object {
        private const val TAG = "CircleMapView"
        // Key under which saveMapState nests the MapView bundle and from which restoreMapState
        // reads it back.
        private const val KEY_MAP_STATE = "com.dravafen.igglo.view.MAP_STATE"
        // Cap on the circle radius in meters; once the circle would cover more,
        // updateCircleGeometry shrinks the drawn circle instead of growing the radius.
        private const val MAX_RADIUS = 750f
    }

    /**
     * Read from a dimension in init; updateCircleWidth subtracts half of it so the radius bar ends
     * inside the outline.
     */
    private var outlineWidth = 0f
    /**
     * Drawn radius in pixels after the cap; it equals circleRadiusPx unless the cap applied, and
     * stays 0 until the first geometry pass.
     */
    private var displayRadius: Float = 0.0f
    /**
     * Radius of the fixed circle in pixels, recomputed in onLayout as a fraction of the map width.
     */
    private var circleRadiusPx: Float = 0f

    /**
     * Kept in saved state so that onMapReady can reapply top and bottom padding to the map and
     * overlay container after recreation.
     */
    private var mapTopPadding: Int by savedState(0)
    private var mapBottomPadding: Int by savedState(0)

    /**
     * Only the latest deferred move is kept; moveCamera clears it after a move, and onMapReady or
     * onLayout replay it once the map is ready and large enough.
     */
    private var pendingZoomBounds: LatLngBounds? = null
    private var pendingZoomPadding: Int = 0

    /**
     * Latest radius in meters, starting at 0; null in edit mode, which makes storeDraftCircle and
     * confirmCircle return early.
     */
    private val radiusSubject: BehaviorRelay<Float>?
    private val addCircleSubject: BehaviorRelay<Boolean>?

    init {
        // attachToRoot is true, so the layout's children become direct children of this view,
        // where the findViewById calls below look them up.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_circle_map, this, true)

        // Configure and add MapView programmatically
        val options = GoogleMapOptions().apply {
            mapToolbarEnabled(false)
            mapType(GoogleMap.MAP_TYPE_NORMAL)
            minZoomPreference(6.0f)
            maxZoomPreference(18.7f)
            rotateGesturesEnabled(false)
            tiltGesturesEnabled(false)
            // The camera target is limited to MapDefaults.finlandBounds, so pans and moveCamera
            // targets stay inside those bounds.
            latLngBoundsForCameraTarget(MapDefaults.finlandBounds)
            camera(
                CameraPosition.fromLatLngZoom(
                    MapDefaults.defaultCenter,
                    9.0f
                )
            )
        }
        mapView = MapView(context, options).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            z = -1f  // Draw behind other views
        }
        addView(mapView)

        // Add NoLayout view programmatically for z-ordering above map
        noLayout = NoLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            // At z -0.5 it draws above the map at -1 and below the inflated children, which keep
            // the default z of 0.
            z = -0.5f
        }
        addView(noLayout)

        // In the layout editor no map is requested and both relays stay null, so every relay use
        // below goes through a null check.
        if (!isInEditMode) {

            // onMapReady runs later, and until then googleMap is null, so camera calls are either
            // skipped or kept pending.
            mapView.getMapAsync { map -> onMapReady(map) }
            radiusSubject = BehaviorRelay.createDefault(0.0f)
            radiusSubject.apply {
                val radiusText = findViewById<TextView>(R.id.radius_text)

                // throttleLast passes at most one radius per 150 ms window, the last one in that
                // window, and the filter drops updates while the text view is hidden, so it shows
                // a fresh value only after the next emission once visible.
                throttleLast(150, TimeUnit.MILLISECONDS)
                    .map { FormatUtils.formatDistance(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter { radiusText.isVisible }
                    .subscribe {
                        radiusText.text = it
                    }
            }

            // Set true by zoomToDraftArea while its camera move runs and back to false when the
            // move ends; circleAnimatingEvents ORs it with the animation state.
            addCircleSubject = BehaviorRelay.createDefault(false)
        } else {
            radiusSubject = null
            addCircleSubject = null
        }

        // Enable state saving
        isSaveEnabled = true

        getThemeColor(R.color.addCircleCenter)
        getThemeColor(R.color.white)
        // The outline width is read once here; a change to the dimension needs a new view.
        outlineWidth = resources.getDimensionPixelSize(R.dimen.map_circle_outline_width).toFloat()
    }

    private fun onMapReady(map: GoogleMap) {
        googleMap = map
        // The same top and bottom padding go to the map and to the overlay container, so the
        // circle's center and the map's visible center stay on one vertical axis.
        map.setPadding(0, mapTopPadding, 0, mapBottomPadding)
        findViewById<FrameLayout>(R.id.add_circle_container)
            .setPadding(0, mapTopPadding, 0, mapBottomPadding)
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))

        // Both move and idle recompute the geometry, so the radius text and drawn circle follow a
        // gesture while it runs and settle on the final camera.
        map.setOnCameraMoveListener {
            updateCircleGeometry()
        }

        map.setOnCameraIdleListener {
            updateCircleGeometry()
        }

        // A pending zoom wins over the saved camera position; in that case
        // restoreSavedCameraPosition is not called here and the saved position stays set.
        pendingZoomBounds?.let { bounds ->
            moveCamera(bounds, pendingZoomPadding, animate = false)
        } ?: restoreSavedCameraPosition()

        // Open the search entry screen when a search marker is tapped
        searchOverlay = MapMarkerManager(map, noLayout) { obj ->
            if (obj is Search) {
                context.startActivity(
                    Intent(context, SearchEntryActivity::class.java)
                        .putExtra(SearchEntryActivity.SEARCH_ID_KEY, obj.search_id)
                )
            }
        }

        if (hideSearchId.isNotEmpty()) {
            searchOverlay?.setQuery(hideSearchId)
        }

        // Runs once so that centerLatLng and the radius exist before the first camera event
        // arrives.
        updateCircleGeometry()
    }

    /**
     * GoogleMap throws when a bounds camera update without explicit size is used before the map
     * has been laid out, so the position is applied only when the map exists and has a size;
     * otherwise it is kept for a later call.
     */
    private fun restoreSavedCameraPosition() {
        // Move camera to saved position after view layout is ready (width/height > 0)
        if (googleMap != null &&
            mapView.width > 0 &&
            mapView.height > 0) {
            savedCameraPosition?.let {
                val newBounds = CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.Builder().include(
                        LatLng(it.latitudeSouthWest, it.longitudeSouthWest)
                    ).include(
                        LatLng(it.latitudeNorthEast, it.longitudeNorthEast)
                    ).build(), 0
                )
                googleMap?.moveCamera(newBounds)
            }

            savedCameraPosition = null
        }
    }

    private var searchDisposable: Disposable? = null

    /**
     * restoreState reads this view's delegate fields and hands back the remaining parent state,
     * which must go to super before the camera and indicator are restored.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val remainingState = restoreState(state)
        super.onRestoreInstanceState(remainingState)

        restoreSavedCameraPosition()
        if (isRadiusIndicatorShown) {
            // Runs 100 ms later on the current looper; it shows the indicator without fading,
            // recomputes geometry and copies the animation view's triggered flag into the relay so
            // the wave loop resumes if needed.
            Handler().postDelayed({
                updateCircleGeometry()
                showRadiusIndicator(false)
                animationTriggeredSubject?.accept(
                    findViewById<AddCircleAnimationView>(R.id.add_circle_view)?.animationTriggered ?: false
                )
            }, 100L)
        }
    }

    /**
     * getVisibleBounds returns null before the map is ready, in which case no camera position is
     * saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        // Save current camera position before our delegates write their fields
        savedCameraPosition = getVisibleBounds()

        return saveState(super.onSaveInstanceState())
    }

    /**
     * These forwards are the host's duty; the MapView gets no lifecycle events otherwise.
     */
    fun onStart() {
        mapView.onStart()
    }

    fun onStop() {
        mapView.onStop()
    }

    fun onLowMemory() {
        mapView.onLowMemory()
    }

    /**
     * Disposing here stops the wave interval while paused; onResume builds a new subscription.
     */
    fun onPause() {
        mapView.onPause()
        searchDisposable?.dispose()
        searchDisposable = null
    }

    /**
     * In edit mode there is no relay, so only the MapView is resumed; otherwise any old
     * subscription is disposed first so two wave loops never run at once.
     */
    fun onResume() {
        mapView.onResume()
        val triggerEvents = animationTriggeredSubject ?: return
        searchDisposable?.dispose()
        // Repeat the wave animation while the add-circle animation is triggered
        searchDisposable = triggerEvents.distinctUntilChanged()
            .switchMap { triggered ->
                if (triggered) Observable.interval(1100, 2200, TimeUnit.MILLISECONDS) else Observable.empty<Long>()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                LogUtil.debug(TAG, "triggerWaveAnimation")
                findViewById<WaveAnimationView>(R.id.wave_animation_view)?.startAnimation()
            }, {
                // Errors are ignored
            })
    }

    /**
     * getFraction scales the resource by the map width: with a width of 1080 px and a fraction of
     * 0.3, circleRadiusPx becomes 324.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val fraction =
            resources.getFraction(R.fraction.map_circle_radius_percent, mapView.width, 1)
        circleRadiusPx = fraction
        // The post runs after this layout pass; the geometry is not recomputed while the overlay
        // has an active animation, but the radius bar is resized and a pending zoom is replayed
        // once the map has a size.
        handler.post {
            if (searchOverlay?.activeAnimation == null) {
                updateCircleGeometry()
            }
            updateCircleWidth()
            val bounds = pendingZoomBounds
            if (bounds != null && googleMap != null && mapView.width > 0 && mapView.height > 0) {
                moveCamera(bounds, pendingZoomPadding, animate = false)
            }
        }
    }

    /**
     * Save the map state to the provided bundle for retention across creation.
     */
    fun saveMapState(outState: Bundle) {
        // The MapView state goes into its own bundle under KEY_MAP_STATE so it does not mix with
        // the host's keys.
        val mapStateBundle = Bundle()
        mapView.onSaveInstanceState(mapStateBundle)
        outState.putParcelable(KEY_MAP_STATE, mapStateBundle)
    }

    /**
     * Restore the map state from the provided bundle for retention across creation.
     */
    fun restoreMapState(savedInstanceState: Bundle?) {
        // mapView.onCreate must run before onStart and onResume; with no saved state an empty
        // bundle is passed so the call still happens.
        val mapStateBundle = savedInstanceState?.getParcelable<Bundle>(KEY_MAP_STATE) ?: Bundle()
        mapView.onCreate(mapStateBundle)
    }

    /**
     * Release all resources and cancel pending operations.
     */
    fun release() {
        // The delayed add-circle start is removed first so it cannot run against a destroyed map.
        addCircleDelayedRunnable?.let { handler.removeCallbacks(it) }
        searchOverlay?.destroy()
        mapView.onDestroy()
        searchDisposable?.dispose()
        searchDisposable = null
    }

    /**
     * The delayed runnable is removed before anything else so a pending add-circle start cannot
     * run again after the reset; end() jumps the fade animator to its final values, and the views
     * are then hidden by visibility.
     */
    fun resetCircle() {
        LogUtil.debug(TAG, "resetCircle")
        // Cancel any delayed animation
        addCircleDelayedRunnable?.let { handler.removeCallbacks(it) }
        addCircleDelayedRunnable = null

        // Cancel animation
        circleAnimator?.end()
        circleAnimator = null

        isRadiusIndicatorShown = false
        // Reset add circle animation view
        val addCircleAnimationView = findViewById<AddCircleAnimationView>(R.id.add_circle_view)
        addCircleAnimationView.resetAnimation()

        // Reset trigger
        animationTriggeredSubject?.accept(false)

        // Hide radius indicator
        findViewById<FrameLayout>(R.id.radius_indicator).visibility =
            INVISIBLE
        findViewById<ImageView>(R.id.add_circle_center).visibility =
            INVISIBLE
    }

    fun restoreDraftCircle() {
        LogUtil.debug(TAG, "restoreDraftCircle")

        draftCircle?.let { circle ->
            val circlePos = circle.pos
            // The camera moves only when stored bounds exist; setupForEditingLocation stores none,
            // so in that case only the fade runs. The flag is set only when a map exists, because
            // only then will a callback clear it.
            if (circlePos != null) {
                // Position: Google Map camera must be moved because it is at fixed position
                movingProgrammatically = googleMap != null
                googleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.Builder().include(
                            LatLng(circlePos.latitudeSouthWest, circlePos.longitudeSouthWest)
                        ).include(
                            LatLng(circlePos.latitudeNorthEast, circlePos.longitudeNorthEast)
                        ).build(), 0
                    ),
                    1200,
                    object : GoogleMap.CancelableCallback {
                        override fun onCancel() {
                            movingProgrammatically = false
                        }

                        // After the 1200 ms camera animation the relay takes the animation view's
                        // triggered flag, which starts or stops the wave loop.
                        override fun onFinish() {
                            movingProgrammatically = false
                            animationTriggeredSubject?.accept(
                                (findViewById<AddCircleAnimationView>(R.id.add_circle_view)
                                    ?.animationTriggered ?: false)
                            )
                        }
                    }
                )
            }

            // Prepare for animation
            findViewById<AddCircleAnimationView>(R.id.add_circle_view).fillAnimationEndValues()
            // showRadiusIndicator(false) below sets the alphas to 1, so the indicator and center
            // icon are set back to 0 right after it and all three views fade in together.
            findViewById<AddCircleAnimationView>(R.id.add_circle_view).setAlpha(0f)
            showRadiusIndicator(false)
            findViewById<FrameLayout>(R.id.radius_indicator).alpha = 0f
            findViewById<ImageView>(R.id.add_circle_center).alpha = 0f

            // Start animation
            val animator = AnimatorSet()
            // The 1200 ms start delay matches the camera animation's length, so the 300 ms fade
            // begins when the camera settles.
            animator.setStartDelay(1200)
            animator.setDuration(300)
            animator.playTogether(
                ObjectAnimator.ofFloat<View>(
                    findViewById<AddCircleAnimationView>(R.id.add_circle_view),
                    View.ALPHA,
                    1f
                ),
                ObjectAnimator.ofFloat<View>(
                    findViewById<FrameLayout>(R.id.radius_indicator),
                    View.ALPHA,
                    1f
                ),
                ObjectAnimator.ofFloat<View>(
                    findViewById<ImageView>(R.id.add_circle_center),
                    View.ALPHA,
                    1f
                )
            )
            animator.start()
            circleAnimator = animator
        }
    }

    /** No circle on this map stays selected (a tap on one opens its search), so none to clear. */
    fun deselectCircles() {
    }

    /**
     * The stored radius is the last capped value in meters, and the bounds are those visible now;
     * nothing is stored before the first geometry pass or in edit mode.
     */
    fun storeDraftCircle() {
        LogUtil.debug(TAG, "storeDraftCircle")

        // Store circle center and radius in real world coordinates
        val newCenterLatLng = centerLatLng ?: return
        val newRadiusMeters = radiusSubject?.value ?: return
        draftCircle = DraftCircle(
            newCenterLatLng.latitude,
            newCenterLatLng.longitude,
            newRadiusMeters,
            getVisibleBounds()
        )
    }

    fun moveToDefaultLocation() {
        movingProgrammatically = true
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    MapDefaults.defaultCenter.latitude,
                    MapDefaults.defaultCenter.longitude
                ), 9f
            )
        )
        // Called directly while the flag is still true, so this recompute publishes an event with
        // movedByUser = false.
        updateCircleGeometry()
        movingProgrammatically = false
    }

    /**
     * The bounds enclose a MAX_RADIUS circle around the current center, and the padding leaves
     * exactly the circle's diameter for them: with a width of 1080 and a radius of 324 the padding
     * is 216, leaving 648 px, so 750 m fills the drawn circle.
     */
    private fun zoomToDraftArea() {
        val newCenterLatLng = centerLatLng ?: return
        // Mute trigger while GoogleMap is moving
        addCircleSubject?.accept(true)

        val latLngBounds = LatLngBounds.Builder()
        latLngBounds.includeCircle(newCenterLatLng, MAX_RADIUS)
        val bounds = latLngBounds.build()
        moveCamera(bounds, getWidth() / 2 - circleRadiusPx.toInt(), {
            addCircleSubject?.accept(false)
        })
    }

    /**
     * A draft with radius 0 or less leaves the camera alone; otherwise the default auto-zoom
     * padding is used.
     */
    fun zoomToDraftCircle() {
        draftCircle?.let { draft ->
            if (draft.radius > 0.0f) {
                val latLngBounds = LatLngBounds.Builder()
                latLngBounds.includeCircle(
                    LatLng(draft.latitude, draft.longitude),
                    draft.radius
                )
                moveCamera(latLngBounds.build())
            }
        }
    }

    /**
     * Only searches with a positive radius count; with no list or no such searches the camera
     * stays put and zoomed is unchanged.
     */
    fun zoomToSearchResults() {
        val latLngBounds = LatLngBounds.Builder()

        val allSearches = SearchManager.searches.value?.filter { search ->
            search.radius > 0
        }

        if (allSearches?.isEmpty() == false) {

            allSearches.forEach { search ->
                latLngBounds.includeSearch(search)
            }

            moveCamera(latLngBounds.build())
            zoomed = true
        }
    }

    fun zoomToLocation(centerCoordinates: LatLng) {
        movingProgrammatically = true
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    centerCoordinates.latitude,
                    centerCoordinates.longitude
                ), 13.0f
            )
        )

        updateCircleGeometry()
        zoomed = true
        movingProgrammatically = false
    }

    /**
     * Zoom to the area of a search.
     * Used when starting to edit a location.
     */
    fun zoomToSearch(search: Search) {
        // Uses a larger editing padding than the default auto-zoom padding.
        val latLngBounds = LatLngBounds.Builder()
        latLngBounds.includeSearch(search)
        val bounds = latLngBounds.build()
        val padding = getResources().getDimensionPixelSize(R.dimen.map_zoom_padding_for_editing)
        moveCamera(bounds, padding)
    }

    /**
     * The draft has no stored bounds, so a later restoreDraftCircle fades the overlay in without
     * moving the camera.
     */
    fun setupForEditingLocation(search: Search) {
        draftCircle = DraftCircle(search.latitude, search.longitude, search.radius.toFloat(), null)
        animationTriggeredSubject?.accept(true)
        showRadiusIndicator(false)
        findViewById<AddCircleAnimationView>(R.id.add_circle_view).fillAnimationEndValues()
    }

    fun confirmCircle() {
        LogUtil.debug(TAG, "confirmCircle")
        val newCenterLatLng = centerLatLng ?: return
        // The radius is truncated to whole meters, so 512.8 becomes 512.
        val radiusMeters = radiusSubject?.value?.toInt() ?: return
        // A confirm during the pre-zoom of addCircle is refused, because the center and radius are
        // still changing.
        if (addCircleDelayedRunnable != null) {
            LogUtil.debug(TAG, "confirmCircle - circle zoom animation running")
            return
        }
        // The draft in SearchManager takes the new center and radius before the overlay is reset
        // and the wave stops.
        SearchManager.editDraft {
            it.copy(
                latitude = newCenterLatLng.latitude,
                longitude = newCenterLatLng.longitude,
                radius = radiusMeters
            )
        }
        resetCircle()
        findViewById<WaveAnimationView>(R.id.wave_animation_view)?.stopAnimation()
    }

    /**
     * Emits true while the add-circle animation runs or the map is zooming for a new circle.
     */
    fun circleAnimatingEvents(): Observable<Boolean> {
        // Each side falls back to a single false; combineLatest emits nothing until both sides
        // have emitted once, which the behavior relays do at once.
        val animationEvents: Observable<Boolean> =
            findViewById<AddCircleAnimationView>(R.id.add_circle_view).animationTriggeredSubject
                ?: Observable.fromIterable(listOf(false))
        val zoomEvents: Observable<Boolean> = addCircleSubject ?: Observable.fromIterable(listOf(false))
        // Emits true while either the add-circle animation is triggered or the pre-zoom is
        // running.
        return Observable.combineLatest(animationEvents, zoomEvents, BooleanOrCombiner<Boolean, Boolean, Boolean>())
    }

    /**
     * Interaction counts as allowed when the gesture blocker view is gone.
     */
    var allowInteraction: Boolean
        get() = findViewById<View>(R.id.touch_gesture_blocker).isGone
        set(value) {
            findViewById<View>(R.id.touch_gesture_blocker).setGone(value)
        }

    /**
     * Only top and bottom are saved, so onMapReady reapplies them with zero left and right, and
     * only the top padding moves the computed circle center.
     */
    fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        mapTopPadding = top
        mapBottomPadding = bottom
        googleMap?.setPadding(left, top, right, bottom)
        // Also apply padding to the overlay container
        val container = findViewById<FrameLayout>(R.id.add_circle_container)
        container?.setPadding(left, top, right, bottom)
        updateCircleGeometry()
    }

    /**
     * Update the circle container width from the current radius.
     */
    private fun updateCircleWidth() {
        val container = findViewById<View>(R.id.radius_bar)
        val params = container.layoutParams
        // The bar takes the smaller of the full and drawn radius less half the outline, floored at
        // 0: with displayRadius 324 and an outline of 4, the width is 322.
        val newSize = max(0, (min(circleRadiusPx, displayRadius) - outlineWidth / 2f).toInt())

        // Avoid needless layout requests
        if (newSize != params.width) {
            params.width = newSize
            container.layoutParams = params
        }
    }

    // Class for storing circle state
    data class DraftCircle(
        val latitude: Double,
        val longitude: Double,
        val radius: Float,
        val pos: MapCameraPosition?
    ) : Serializable

    // Class for storing visible bounds
    data class MapCameraPosition(
        val latitudeSouthWest: Double,
        val longitudeSouthWest: Double,
        val latitudeNorthEast: Double,
        val longitudeNorthEast: Double
    ) : Serializable

    // Camera move notification
    data class CameraMoveEvent(
        val center: LatLng,
        val movedByUser: Boolean
    )

    /**
     * The casts are unchecked and hold only when both inputs and the result are Boolean, as in
     * circleAnimatingEvents.
     */
    class BooleanOrCombiner<T1, T2, R> : BiFunction<T1, T2, R> {
        @Throws(Throwable::class)
        override fun apply(t1: T1, t2: T2): R {
            return ((t1 as Boolean) || (t2 as Boolean)) as R
        }
    }

    fun addCircle(fromX: Float, fromY: Float, newDuration: Float) {
        LogUtil.debug(TAG, "addCircle")
        if (!this.canAddCircle) {
            LogUtil.debug(TAG, "addCircle already in progress")
            return
        }
        // displayRadius falls below circleRadiusPx only when the MAX_RADIUS cap shrank the circle,
        // meaning the map is zoomed out too far for the full circle.
        val radius: Float = displayRadius
        if (radius < circleRadiusPx) {
            // If circle can not be placed "as is", just zoom to maximum area allowed
            val runnable = Runnable {
                // In both branches fromY is shifted by the top padding because the animation
                // container is padded by it: a touch at y 500 with padding 120 starts at 380.
                startAddCircleAnimation(fromX, fromY - mapTopPadding, newDuration)
                addCircleDelayedRunnable = null
            }
            addCircleDelayedRunnable = runnable
            zoomToDraftArea()
            handler.postDelayed(runnable, 800L)
        } else {
            // calculation of the display coordinates is done by AddCircleAnimationView
            // adjust fromY for the map top padding
            startAddCircleAnimation(fromX, fromY - mapTopPadding, newDuration)
        }
    }

    /**
     * Ends the restore fade first so its final alphas are set before the add animation takes over
     * the same views.
     */
    private fun startAddCircleAnimation(fromX: Float, fromY: Float, newDuration: Float) {
        if (circleAnimator != null) {
            circleAnimator?.end()
            circleAnimator = null
        }

        val addCircleAnimationView = findViewById<AddCircleAnimationView>(R.id.add_circle_view)
        addCircleAnimationView.startAddCircleAnimation(fromX, fromY, newDuration)

        animationTriggeredSubject?.accept(true)
        showRadiusIndicator(true)
    }

    /**
     * False while a delayed animation start is pending, which makes addCircle ignore further
     * calls.
     */
    val canAddCircle: Boolean
        get() = this.addCircleDelayedRunnable == null

    private fun showRadiusIndicator(animate: Boolean) {
        LogUtil.debug(TAG, "showRadiusIndicator")
        isRadiusIndicatorShown = true

        val circle = findViewById<FrameLayout>(R.id.radius_indicator)
        circle.visibility = View.VISIBLE
        val icon = findViewById<ImageView>(R.id.add_circle_center)
        icon.visibility = View.VISIBLE
        // With animation, both views fade in over 200 ms after a 1500 ms delay; without it they
        // are fully visible at once.
        if (animate) {
            circle.alpha = 0f
            circle.animate().setDuration(200L).setStartDelay(1500L)
                .alpha(1f)
            icon.alpha = 0f
            icon.animate().setDuration(200L).setStartDelay(1500L)
                .alpha(1f)
        } else {
            circle.alpha = 1f
            icon.alpha = 1f
        }
    }

    /** Recalculate circle geometry: radius, position, and width.
     * Called from main thread during camera movement and after map idle. */
    private fun updateCircleGeometry() {
        // Nothing is computed before the map is ready or while the map has no size, so the radius
        // and centerLatLng keep their last values.
        val map = googleMap ?: return

        val projection = map.projection

        // Ensure view dimensions are available before calculating positions
        if (mapView.width <= 0 || mapView.height <= 0) return

        // Geometric center of the viewport
        centerPixel.set(mapView.width / 2, mapTopPadding + (mapView.height - mapTopPadding) / 2)

        // The center is the middle of the area below the top padding: with a height of 1600 and a
        // padding of 200 it sits at y 900.
        val centerLatLng = projection.fromScreenLocation(centerPixel)
        this.centerLatLng = centerLatLng

        // Find a point on the circle at 45 degrees
        val angleRad = Math.PI / 4.0
        // The point lies at 45 degrees on the circle, so the radius is measured along a diagonal
        // from the center.
        pointOnCircle.set(
            centerPixel.x + (circleRadiusPx * cos(angleRad)).toInt(),
            centerPixel.y + (circleRadiusPx * sin(angleRad)).toInt()
        )

        val edgeLatLng = projection.fromScreenLocation(pointOnCircle)

        var distanceMeters = centerLatLng.distanceTo(edgeLatLng)

        // Handle maximum radius constraint
        if (distanceMeters > MAX_RADIUS) {
            // The drawn radius shrinks in proportion: with a radius of 324 px covering 1500 m, it
            // becomes 162 px and the reported radius becomes 750.
            displayRadius = circleRadiusPx * MAX_RADIUS / distanceMeters
            distanceMeters = MAX_RADIUS
        } else {
            displayRadius = circleRadiusPx
        }

        // Update add circle animation view
        findViewById<AddCircleAnimationView>(R.id.add_circle_view)?.circleSize = displayRadius

        // Update wave animation view as well
        findViewById<WaveAnimationView>(R.id.wave_animation_view)?.setCircleSize(displayRadius)

        // The radius bar width follows the new displayRadius here as well as after layout.
        updateCircleWidth()

        // Notify subscribers of the new radius (in meters), e.g., to update text display
        radiusSubject?.accept(distanceMeters)

        // Keep search overlay markers coupled to the map camera
        searchOverlay?.projection = projection

        // Notify subscribers of camera move
        cameraMoveSubject.accept(CameraMoveEvent(centerLatLng, !movingProgrammatically))
    }

    /**
     * Moves the camera to fit a LatLngBounds with the given padding.
     * The move is kept pending until the map is ready and large enough for the padding.
     */
    private fun moveCamera(bounds: LatLngBounds, paddingPx: Int? = null, onComplete: (() -> Unit)? = null, animate: Boolean = true) {
        // Without an explicit padding the auto-zoom dimension is used; the move is deferred unless
        // the map exists and is more than twice the padding wide and tall.
        val padding = paddingPx ?: resources.getDimensionPixelSize(R.dimen.map_auto_zoom_padding)
        LogUtil.debug(TAG, "moveCamera: paddingValue=$padding mapView.width=${mapView.width} mapView.height=${mapView.height}  animated=$animate")
        if (googleMap == null || mapView.width <= padding * 2 || mapView.height <= padding * 2) {
            LogUtil.debug(TAG, "moveCamera: zoomPending!")
            pendingZoomBounds = bounds
            pendingZoomPadding = padding
            return
        }

        // Mute trigger while GoogleMap is moving
        movingProgrammatically = true
        // The update takes this view's own width and height, so it does not depend on the map's
        // layout state.
        val update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)

        // onComplete runs on both finish and cancel of the animated move; the immediate move
        // clears the flag and does not call it.
        if (animate) {
            googleMap?.animateCamera(update, object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    movingProgrammatically = false
                    onComplete?.invoke()
                }
                override fun onFinish() {
                    movingProgrammatically = false
                    onComplete?.invoke()
                }
            })
        } else {
            googleMap?.moveCamera(update)
            movingProgrammatically = false
        }
        // Cleared only after a move, so a deferred move stays pending until one succeeds.
        pendingZoomBounds = null
    }

    /**
     * Retrieves the visible bounds of the map by projecting corner pixels to coordinates.
     * Uses the bottom-left and top-right corners below the top padding.
     */
    private fun getVisibleBounds(): MapCameraPosition? {
        // Returns null before the map is ready.
        googleMap?.let { map ->
            val projection = map.projection

            // The corners are taken from (0, height) and (width, top padding), so the stored
            // bounds cover only the area below the top padding.
            val bottomLeft = projection.fromScreenLocation(Point(0, mapView.height))
            val topRight = projection.fromScreenLocation(Point(mapView.width, mapTopPadding))

            return MapCameraPosition(
                bottomLeft.latitude,
                bottomLeft.longitude,
                topRight.latitude,
                topRight.longitude
            )
        }
        return null
    }

}
