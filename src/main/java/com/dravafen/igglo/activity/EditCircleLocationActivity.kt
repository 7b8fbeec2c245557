/*
 * Lets the user move and resize one stored search's circle on a map, then saves the circle with an
 * address and closes. onCreate wires three inputs: SearchManager.observeSearch feeds showSearch,
 * which loads the circle and arms the floating button; camera moves that have settled are reverse
 * geocoded into updateLocation; and tapping the address field opens Places autocomplete, whose
 * result returns through onActivityResult into updateLocation. circleNameOrigin and searchName are
 * shared by all three and hold the point the current name was resolved for, so patchSearchAddress
 * can reuse that name when the circle barely moved. Map lifecycle callbacks are forwarded to
 * CircleMapView.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Bundle
import android.widget.ImageButton
import androidx.lifecycle.Lifecycle
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.SerializableLatLng
import com.dravafen.igglo.view.BadgeFloatingActionButton
import com.dravafen.igglo.view.CircleMapView
import com.dravafen.igglo.view.GravityAnimatableTextView
import com.dravafen.igglo.view.IggloToolbar
import com.dravafen.igglo.view.setGone
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.extensions.addressForCoordinates
import app.extensions.distanceTo
import io.reactivex.android.schedulers.AndroidSchedulers
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState
import java.util.concurrent.TimeUnit

/**
 * This activity is limited to editing the circle location, so we make all of the non-active
 * views to go away for this activity
 */
class EditCircleLocationActivity : BaseActivity() {

    /**
     * Created in onCreate, before any geocoding pipeline can run.
     */
    private lateinit var geocoder: Geocoder
    /**
     * Built lazily on the first autocomplete request, then reused.
     */
    private var placesClient: PlacesClient? = null

    private var notificationPopupsEnabled = true
    private var searchEntryTitle = "Search Entry"
    private var editTitle = "Edit circle location"

    /**
     * Guards against launching a second autocomplete screen; cleared in onActivityResult.
     */
    private var showingPlacesActivity by instanceState(false)

    private var searchId: String by instanceState("")
    /**
     * Starts invalid, so distance checks against it yield NaN until a search or place sets it.
     */
    private var circleNameOrigin: SerializableLatLng by instanceState(SerializableLatLng.invalid)
    private var searchName: String by instanceState("")

    override fun getScreenCategory(): String = searchEntryTitle
    override fun getScreenName(): String = editTitle
    override fun isNotificationPopupsEnabled(): Boolean = notificationPopupsEnabled

    /**
     * Records a new name together with the point it belongs to, so later distance checks measure
     * from that point.
     */
    private fun updateLocation(name: String, location: SerializableLatLng, seachText: String = "") {
        searchName = name
        findViewById<IggloToolbar>(R.id.edit_circle_location_toolbar).setTitleText(name)

        circleNameOrigin = location
        findViewById<GravityAnimatableTextView>(R.id.search_by_address_text).text = seachText
    }

    /**
     * Runs on each emission of the observed search; it resets the origin to the stored coordinates
     * and rebinds the button to save this version of the search.
     */
    private fun showSearch(search: Search) {
        findViewById<IggloToolbar>(R.id.edit_circle_location_toolbar)?.setTitleText(search.name, false)
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.setupForEditingLocation(
            search
        )
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.zoomToSearch(search)
        circleNameOrigin = SerializableLatLng(search.latitude, search.longitude)
        searchName = search.name
        findViewById<BadgeFloatingActionButton>(
            R.id.edit_circle_location_fab
        ).showCheckIcon()
        findViewById<BadgeFloatingActionButton>(
            R.id.edit_circle_location_fab
        ).setOnClickListener {
            patchSearchAddress(search)
        }
    }

    /**
     * Example: if the draft centre is 4 m from circleNameOrigin, searchName is reused; at 25 m a
     * fresh reverse geocode runs. A NaN travel fails the comparison, so an invalid origin always
     * takes the geocoding branch.
     */
    private fun patchSearchAddress(search: Search) {
        // Must run before reading draftCircle so the read reflects the circle currently on the
        // map.
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.storeDraftCircle()
        val draftCircle =
            findViewById<CircleMapView>(R.id.edit_circle_location_map)?.draftCircle ?: return
        val coordinate = LatLng(draftCircle.latitude, draftCircle.longitude)
        val travel: Float = if (circleNameOrigin.isValid()) {
            circleNameOrigin.toLatLng().distanceTo(coordinate)
        } else {
            Float.NaN
        }
        if (travel < 10.0f) {
            LogUtil.debug(getTag(), "Last reverse geocoded address '$searchName' is good enough")
            saveSearchLocation(search, draftCircle, searchName)
        } else {
            LogUtil.debug(getTag(), "Need to refresh address before patching search")
            geocoder.addressForCoordinates(
                coordinate.latitude,
                coordinate.longitude
            )
                // fall back to the last known address on errors
                .onErrorReturn({ searchName })
                .toSingle(searchName)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe({ newAddress: String ->
                    saveSearchLocation(
                        search,
                        draftCircle,
                        newAddress
                    )
                },
                    { e: Throwable ->
                        LogUtil.errorWithThrowable(
                            getTag(),
                            "Spurious onError from addressForCoordinates",
                            e
                        )
                    })
        }
    }

    /**
     * The radius is converted with toInt, which drops any fraction, e.g. 152.9 becomes 152. The
     * activity finishes right after handing the copy to SearchManager.
     */
    private fun saveSearchLocation(search: Search, draftCircle: CircleMapView.DraftCircle,
                                   newAddress: String) {
        val s = search.copy(
            name=newAddress,
            latitude = draftCircle.latitude,
            longitude = draftCircle.longitude,
            radius = draftCircle.radius.toInt()
        )
        SearchManager.saveSearch(s)
        finish()
    }

    private fun openPlacesAutocomplete() {
        // Repeated taps while the overlay is up would otherwise stack autocomplete screens.
        if (showingPlacesActivity)
            return

        // Places is initialized only while placesClient is null, with the key read from the
        // manifest metadata.
        placesClient ?:
            Places.initialize(
                applicationContext!!,
                packageManager
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData
                .getString("com.google.android.geo.API_KEY", "")
            ).run { placesClient = Places.createClient(this@EditCircleLocationActivity) }

        // Only NAME and LAT_LNG are requested, and results are limited to geocode types in Finland
        // ("FI").
        val builder = Autocomplete
            .IntentBuilder(
                AutocompleteActivityMode.OVERLAY,
                listOf(Place.Field.NAME, Place.Field.LAT_LNG))
            .setTypeFilter(TypeFilter.GEOCODE)
            .setCountry("FI")

        // Request code 201 must match the branch in onActivityResult.
        startActivityForResult(builder.build(this), 201)
        showingPlacesActivity = true
    }

    /**
     * Without a search to edit the screen has nothing to show, so it closes.
     */
    private fun onSearchError(e: Throwable) {
        LogUtil.warningWithThrowable(
            getTag(), "Error getting search", e)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.debug(getTag(), "onActivityResult $requestCode $resultCode")

        when(requestCode) {
            201 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        val place = Autocomplete.getPlaceFromIntent(it)
                        LogUtil.debug(getTag(), "Place: " + place.name)
                        // Non-null is assumed because LAT_LNG was requested in
                        // openPlacesAutocomplete.
                        val coordinate: LatLng = place.latLng!!
                        // The place name serves both as the toolbar title and as the text shown in
                        // the address field.
                        updateLocation(
                            place.name.toString(),
                            SerializableLatLng(coordinate),
                            place.name.toString()
                        )
                        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.zoomToLocation(coordinate)
                    }
                }
                // Cleared for every result code, so a cancelled autocomplete can be reopened.
                showingPlacesActivity = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_circle_location)

        geocoder = Geocoder(this)

        findViewById<GravityAnimatableTextView>(R.id.search_by_address_text).hint = getString(R.string.map_view_search_by_address_placeholder)
        // Hides the main back button; the toolbar's own back button below takes over.
        findViewById<ImageButton>(R.id.main_back_button).setGone(true)
        (findViewById<IggloToolbar>(R.id.edit_circle_location_toolbar).getCachedView(R.id.back_button) as ImageButton).setOnClickListener { onBackPressed() }

        findViewById<BadgeFloatingActionButton>(R.id.edit_circle_location_fab).run {
            hideFab()
            showBadgeText()
        }

        searchId = intent.getStringExtra("com.dravafen.igglo.EditCircleLocationActivity.search_id") ?: ""
        // Map state is restored before hideSearchId is set and before any search emission reaches
        // the map.
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.restoreMapState(savedInstanceState)
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.hideSearchId = searchId

        findViewById<GravityAnimatableTextView>(R.id.search_by_address_text).setOnClickListener { openPlacesAutocomplete() }

        SearchManager.observeSearch(searchId)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ search: Search -> showSearch(search) }, { e: Throwable ->
                onSearchError(e)
            })

        // Debounced by 500 ms and filtered to moves at least 50 m from the named point. Example: a
        // camera settling 30 m away is ignored, while 80 m away triggers a lookup; NaN distances
        // never pass. switchMapSingle drops an unfinished lookup when a newer move arrives, so
        // only the latest position is named.
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.getCameraMoveEvents()?.debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            ?.filter { (c, moved): CircleMapView.CameraMoveEvent ->
            val distance = if (moved && circleNameOrigin.isValid()) c.distanceTo(circleNameOrigin.toLatLng()) else Float.NaN
            moved && distance > 50.0f
        }?.switchMapSingle { (coordinate, _): CircleMapView.CameraMoveEvent ->
            val loc = SerializableLatLng(coordinate)
            // Used as the name when geocoding fails or finds no address.
            val unnamed = getString(R.string.map_view_search_by_address_unnamed_search)
            geocoder.addressForCoordinates(
                coordinate.latitude,
                coordinate.longitude
            )
                .onErrorReturn { unnamed }
                .toSingle(unnamed)
                .map { name -> loc to name }
        }?.observeOn(AndroidSchedulers.mainThread())
            ?.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            ?.subscribe({ (first, second): Pair<SerializableLatLng, String> -> updateLocation(second, first) }, { e: Throwable -> LogUtil.errorWithThrowable(getTag(),
                "cameraMoveEvents onError",
                e
            ) })

        // Reads back the instanceState-backed fields saved in onSaveInstanceState.
        restoreInstanceState(this, savedInstanceState)
    }

    override fun onDestroy() {
        // The map is released before the superclass tears the activity down.
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.release()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(this, outState)
    }

    override fun onStart() {
        super.onStart()
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        findViewById<CircleMapView>(R.id.edit_circle_location_map)?.onStop()
    }
}
