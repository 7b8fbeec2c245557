package com.dravafen.igglo.activity

import android.app.AlertDialog
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.OfferedApartment
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.dpToPx
import com.dravafen.igglo.util.observeMapWhenReady
import com.dravafen.igglo.view.IggloToolbar
import com.dravafen.igglo.view.setGone
import com.jakewharton.rxrelay2.BehaviorRelay
import com.uber.autodispose.android.lifecycle.autoDispose
import app.extensions.MatchManager
import app.profile.ApartmentListingFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

/**
 * Shows details of a user's apartment listing
 */
class ListingActivity : BaseActivity() {

    //region Fields
    private val views = mutableMapOf<Int, View>()
    //endregion

    companion object {
        /** The key for the (optional) selected property ID when starting this activity via an Intent */
        const val SELECTED_PROPERTY_ID = "com.dravafen.igglo.activity.ListingActivity.SELECTED_PROPERTY_ID"

        /** The key for the selected [Search] ID when starting this activity via an Intent */
        const val SELECTED_SEARCH_ID = "com.dravafen.igglo.activity.ListingActivity.SELECTED_SEARCH_ID"
    }

    //region Overrides
    override fun getScreenName() = "Apartment Listing"
    override fun getScreenCategory() = "Main"
    override fun isNotificationPopupsEnabled(): Boolean = true
    override fun getTag() = "ListingActivity"
    //endregion

    val apartmentSubject = BehaviorRelay.create<OfferedApartment>()
    private var selectedMarker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listing)

        // Setup the toolbar UI
        (findView<IggloToolbar>(R.id.toolbar)!!.findCachedView(R.id.back_button) as ImageButton).setOnClickListener { finish() }

        // When the map is ready, configure it
        getMapFragment().observeMapWhenReady(findView<LinearLayout>(R.id.root_layout)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                        // Configure the loaded map
                        this::configureMap,
                        // Errors are ignored
                        this::ignoreLoadError
                )

        // Get the ID of the property to show or search results to show
        val initialPropertyId = intent.getStringExtra(SELECTED_PROPERTY_ID)
        // Both extras are optional strings and are null when absent.
        val initialSearchId = intent.getStringExtra(SELECTED_SEARCH_ID)

        // With both present, only the search ID is loaded. With neither, the error dialog is shown
        // and closing it finishes the activity.
        when {
            // The search ID takes precedence over the property ID
            initialSearchId != null -> loadSearch(initialSearchId)
            initialPropertyId != null -> loadPropertyById(initialPropertyId)
            else -> {
                LogUtil.error(getTag(), "No property ID nor search ID!")
                showLoadError()
            }
        }
    }

    /**
     * Returns the fragment hosting the map
     */
    private fun getMapFragment(): SupportMapFragment {
        // This cast throws if map_view in activity_listing is not a SupportMapFragment.
        return supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
    }

    /**
     * Called when the [googleMap] that will show our map is ready.
     */
    private fun configureMap(googleMap: GoogleMap) {
        // Load map style
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
        googleMap.uiSettings.isZoomControlsEnabled = false
        // The map can never zoom in past level 14, which is also the zoom used for a single
        // match.
        googleMap.setMaxZoomPreference(14f)
    }

    /**
     * Called when there was an error configuring the main map.
     */
    private fun ignoreLoadError(throwable: Throwable) {
        // Ignored
    }

    /**
     * Shows a property with a given [id]
     */
    private fun loadPropertyById(id: String) {
        // The property is loaded only to find its search. Every successful path ends in
        // loadSearch, and any failure ends in the error dialog.
        MatchManager.matchForProperty(id)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                        // Show this new apartment
                        { apartment -> onPropertyLoaded(apartment) },
                        // Show an error
                        { error -> onPropertyError(error) }
                )
    }

    /**
     * Called when we've loaded a property; loads the search it belongs to
     */
    private fun onPropertyLoaded(apartment: OfferedApartment) {
        // SELECTED_PROPERTY_ID stays in the intent, and addMarkers reads it again to pick which
        // marker starts highlighted.
        loadSearch(apartment.search_id)
    }

    /**
     * Called when we've encountered en error loading apartment details
     */
    private fun onPropertyError(throwable: Throwable) {
        showLoadError()
    }

    /**
     * Showst he results of a [Search], including markers and the listing fragment (transitions in)
     */
    private fun showSearchResults(search: Search) {

        // Show the search name as the title of this window.
        findView<IggloToolbar>(R.id.toolbar)!!.setTitleText(search.name)

        // Show map when all data loads
        Single.zip(
                // Get a handle to the map
                getMapFragment().observeMapWhenReady(findView<LinearLayout>(R.id.root_layout)!!),
                MatchManager.matchesBySearch(search.searchIdOrDraft).first(emptyList()).onErrorReturnItem(emptyList()),
                BiFunction { googleMap: GoogleMap, matches: List<OfferedApartment> -> googleMap to matches })
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                        { (googleMap, matches) ->
                            // Nothing to show or frame without matches
                            if (matches.isEmpty()) return@subscribe
                            // Add the markers
                            val bounds = addMarkers(googleMap, matches)

                            // Zoom a little and pan a little the map
                            val cameraUpdate = when {
                                // With several matches the camera fits them all, with 60dp of
                                // padding around the edges. A single match is centred at zoom 14
                                // instead.
                                matches.size > 1 -> CameraUpdateFactory.newLatLngBounds(bounds, resources.dpToPx(60f))
                                matches.size == 1 -> CameraUpdateFactory.newLatLngZoom(LatLng(matches.first().latitude, matches.first().longitude), 14f)
                                else -> return@subscribe
                            }

                            // Offset map UI controls slightly
                            googleMap.setPadding(resources.dpToPx(30f), 0, 0, resources.dpToPx(30f))
                            // Padding is set before the camera animates, so the final framing
                            // takes the 30dp left and bottom insets into account.
                            googleMap.animateCamera(cameraUpdate)

                            // Configure callbacks
                            googleMap.setOnMarkerClickListener { marker -> selectMarker(marker) }

                            // Show the listings fragment
                            showListingFragment(search)
                        },
                        {
                            // Not fatal, but log anyway
                            LogUtil.warningWithThrowable(getTag(), "Error getting Google Map", it)
                        }
                )
    }

    /**
     * Shows the search results for [searchId]
     */
    private fun loadSearch(searchId: String): Disposable {
        // Each Search emitted here runs showSearchResults, which adds markers and a listing
        // fragment.
        return SearchManager.observeSearch(searchId)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                        { loadedSearch -> onSearchLoaded(loadedSearch) },
                        { error -> onSearchError(error) }
                )
    }

    /**
     * Called when we've loaded a [Search]. Invoked on the main thread
     */
    private fun onSearchLoaded(loadedSearch: Search) {
        showSearchResults(loadedSearch)
    }

    /**
     * Called when there was an error loading the search whose results we want to show
     */
    private fun onSearchError(error: Throwable) {
        showLoadError()
    }

    /**
     * Shows various error messages when retrieving the user's listing fails
     */
    private fun showLoadError() {
        // Hide the progress UI
        findView<FrameLayout>(R.id.listing_progress_bar_container)!!.setGone(true)

        // Show error dialog and destroy this activity when the user dismisses that
        AlertDialog.Builder(this)
                .setTitle(R.string.generic_error_title)
                .setMessage(R.string.apartment_listing_retrieving_details_failed_text)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .setOnDismissListener { finish() }
                .show()
    }

    /**
     * Called when the user wants to select a different marker on the map
     */
    private fun selectMarker(marker: Marker): Boolean {
        // Reset highlight of previous marker, if needed
        this.selectedMarker?.alpha = 0.5f

        // Highlight the newly selected marker
        this.selectedMarker = marker
        // The previous marker is dimmed before the new one is brightened, so tapping the already
        // selected marker leaves it at full alpha. The tag cast below relies on addMarkers having
        // set every marker's tag to its property ID. Returning true marks the tap as consumed.
        marker.alpha = 1.0f

        // Need to find the new listing that was tapped
        MatchManager.matchForProperty(marker.tag as String)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                        // Update the listing UI to show this new property
                        { this.apartmentSubject.accept(it) },
                        // Something did go wrong, but we'll ignore this
                        { ignoreMatchError(it) }
                )

        // We've handled this tap
        return true
    }

    /**
     * Called when we fail to match a listing that we were showing. Since the listing is already
     * shown, this is non-fatal and we'll just ignore it.
     */
    private fun ignoreMatchError(throwable: Throwable) {
        // Ignored
    }

    /**
     * Shows a new fragment showing the listing for [search]
     */
    private fun showListingFragment(search: Search) {
        // Hide the progress UI
        TransitionManager.beginDelayedTransition(findView<FrameLayout>(R.id.listing_progress_bar_container)!!)
        // The delayed transition must begin before the visibility change so that hiding the
        // progress container is animated.
        findView<FrameLayout>(R.id.listing_progress_bar_container)!!.setGone(true)

        // Construct a new listings fragment
        supportFragmentManager.commit {
            // The fragment receives the search ID under the same key this activity uses for its
            // own intent extra.
            add(R.id.content_fragment, ApartmentListingFragment().apply {
                arguments = Bundle().apply { putString(SELECTED_SEARCH_ID, search.search_id) }
            })
        }
    }

    /**
     * Adds all properties to this map
     * @param googleMap The reference to Google Maps
     * @param matches The match data returned from the search results
     * @return A [LatLngBounds] encompassing all properties on the map
     */
    private fun addMarkers(googleMap: GoogleMap, matches: List<OfferedApartment>): LatLngBounds {
        // Keep track of positions of all properties in the list so we can pan the map
        val boundsBuilder = LatLngBounds.Builder()

        // Retrieve reference to the currently selected property, if any.
        val initialPropertyId = intent.getStringExtra(SELECTED_PROPERTY_ID) ?: matches.firstOrNull()?.property_id ?: ""

        // Add all markers and extend the bounds while traversing search results
        matches.forEach {
            // Update bounds
            val pos = LatLng(it.latitude, it.longitude)
            // Every match is included in the bounds, whether or not its marker is added.
            boundsBuilder.include(pos)

            // Add marker if needed
            googleMap.addMarker(MarkerOptions()
                    .alpha(if (it.property_id == initialPropertyId) 1.0f else 0.5f)
                    .position(pos)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
            )?.apply {
                // Save the property ID associated with this marker
                tag = it.property_id

                // If this was the currently-selected property, post it on the relay
                if (it.property_id == initialPropertyId) {
                    // Only this marker starts at full alpha, matching the dimming done later in
                    // selectMarker. Without a SELECTED_PROPERTY_ID extra, the first match is
                    // treated as selected.
                    selectedMarker = this
                    // BehaviorRelay keeps this value, so the listing fragment added later still
                    // receives the initial apartment.
                    apartmentSubject.accept(it)
                }
            }
        }

        // Return newly built bounds
        return boundsBuilder.build()
    }

    //region UiHelpers
    /**
     * Finds a view by its ID, caching the result
     */
    fun <T : View> findView(@IdRes resId: Int): T? {
        var view = views[resId]
        if (view == null) {
            view = findViewById<View>(resId)
            if (view != null) {
                views[resId] = view
            }
        }
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }
    //endregion
}
