/*
 * Drives the main map screen, where the user places a search circle on a map, names it and sets
 * criteria before creating the search on the server. The flow moves through three states held in
 * searchCircleState: SHOWING_MAP, then SETTING_CIRCLE once the fab adds a draft circle, then
 * SETTING_CRITERIA once the circle is confirmed and a criteria fragment slides in. Each state
 * change runs setupUiForState, which configures the map and fab and then updates the top bar,
 * sometimes after a short delay. The search name and its location live in the SearchManager draft,
 * which address autocomplete, reverse geocoding and camera moves all edit. Activity results for
 * purchase, login and autocomplete, plus dialog dismissals, re-enter this flow.
 */
package com.dravafen.igglo.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Lifecycle
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.snackbar.Snackbar
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.BaseActivity
import com.dravafen.igglo.activity.LoginActivity
import com.dravafen.igglo.activity.PurchasingActivity
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.CreateOrExtendSearchResponse
import com.dravafen.igglo.internals.NoCirclesAvailableException
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.model.SearchStatus
import com.dravafen.igglo.model.UserStatus
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.MapDefaults
import com.dravafen.igglo.util.SerializableLatLng
import com.dravafen.igglo.view.BadgeFloatingActionButton
import com.dravafen.igglo.view.CircleMapView
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setPaddingAll
import com.jakewharton.rxrelay2.BehaviorRelay
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.extensions.AnalyticsTracker
import app.extensions.CampaignManager
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.addressForCoordinates
import app.extensions.distanceTo
import app.extensions.getAttrDimensionPixelSize
import app.extensions.getOrNull
import app.extensions.retryObservableWithResId
import app.extensions.toLatLng
import app.dialog.CircleAddedDialog
import app.dialog.FullscreenDialog
import app.dialog.ReferrerRewardFailedDialog
import app.dialog.ReferrerRewardSuccessDialog
import dialog.SignUpDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_map_view.*
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState
import app.profile.ApartmentCriteriaFragment
import app.profile.BaseListingFragment
import app.profile.showDialogFragment
import java.util.concurrent.TimeUnit

class MapViewFragment : BaseListingFragment(), FullscreenDialog.Listener, View.OnLayoutChangeListener {
    override var screenName = "Main Screen"
    override var category = "Map View"
    /**
     * Starts at false; createSearchFromDraft sets it to true while the create request runs and
     * back to false when it ends.
     */
    val searchInProgressRelay = BehaviorRelay.createDefault(false)
    /**
     * The instanceState delegates are written into the Bundle by saveInstanceState and read back
     * by restoreInstanceState, so the step, search id, autocomplete flag and name origin survive
     * recreation.
     */
    private var searchCircleState by instanceState(SearchCircleState.SHOWING_MAP)
    private var searchId by instanceState("")
    private var showingPlacesActivity by instanceState(false)
    /**
     * Where the current search name came from; the invalid value means the name is not tied to a
     * location, so camera moves never clear it.
     */
    private var searchNameOrigin by instanceState(SerializableLatLng.invalid)
    /**
     * Emits true whenever the screen is off the plain map, that is, in either circle-setting step.
     */
    val uiStateRelay = BehaviorRelay.create<Boolean>()
    /**
     * Set when login succeeds during SETTING_CRITERIA; onResume reads it once and clears it before
     * activating the circle.
     */
    private var returnedFromLogin = false
    /**
     * Pending 200 ms delay before the top bar switches from SHOWING_MAP to SETTING_CIRCLE; null
     * when nothing is waiting.
     */
    private var pendingStateTimer: Disposable? = null
    /**
     * Last state the top bar was set up for; null until the first apply, which is how
     * applyUiForState skips the transition on first setup.
     */
    private var previousState: SearchCircleState? = null
    private lateinit var fab: BadgeFloatingActionButton
    private lateinit var geocoder: Geocoder
    private var actionBarHeight = 0
    private var searchByAddressTopMargin = 0
    private var searchByAddressCircleTopMargin = 0
    private var searchByAddressMargin = 0
    private var placesClient: PlacesClient? = null

    /**
     * The three steps of adding a search circle, in the order the user goes through them.
     */
    private enum class SearchCircleState {
        SHOWING_MAP, SETTING_CIRCLE, SETTING_CRITERIA
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The draft is cleared only on a fresh start, so a draft restored after recreation is
        // kept.
        if (savedInstanceState == null) SearchManager.resetDraft()
        geocoder = Geocoder(requireContext())
        restoreInstanceState(savedInstanceState)
        // Mirrors the draft's name into the search field, or empty text when there is no draft.
        SearchManager.draft
            .map { it.getOrNull() }
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                { search: Search? -> updateSearchTitle(search) },
                { })
        // Maps each searches update to "no search is active" and buffer(2, 1) pairs each value
        // with the one before it, so for updates true then false onSearchesChanged receives [true,
        // false].
        SearchManager.searches
            .map { searches -> searches.none { it.status == SearchStatus.ACTIVE } }
            .buffer(2, 1)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                { result: List<Boolean> -> onSearchesChanged(result) },
                { throwable: Throwable -> logSearchError(throwable) })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_map_view, container, false)
    }

    private fun onSearchesChanged(searches: List<Boolean>) {
        // Zooms only on the change from no active search to at least one active search. The size
        // check drops the single-item list that buffer can emit on completion.
        if (searches.size == 2 && searches[0] && !searches[1] && isResumed) {
            if (circle_map_view?.zoomed == false && searchCircleState == SearchCircleState.SHOWING_MAP) {
                circle_map_view?.zoomToSearchResults()
            }
        }
    }

    private fun logSearchError(throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "searches onError", throwable)
    }

    private fun updateSearchTitle(search: Search?) {
        search_name?.setText(search?.name ?: "")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        search_name.hint = getString(R.string.map_view_search_by_address_placeholder)
        // The fab is looked up in the host activity's layout, not in this fragment's view, so it
        // must exist there before any state setup runs.
        fab = activity!!.findViewById(R.id.fab)
        circle_map_view.restoreMapState(savedInstanceState)
        val theme = this.context?.theme
        actionBarHeight = theme?.getAttrDimensionPixelSize(android.R.attr.actionBarSize) ?: 0
        // The circle-step margin is a sixth of the map-step margin, so an offset of 60 px gives 10
        // px.
        searchByAddressCircleTopMargin = resources.getDimensionPixelSize(R.dimen.map_search_by_address_top_offset) / 6
        searchByAddressTopMargin = resources.getDimensionPixelSize(R.dimen.map_search_by_address_top_offset)
        searchByAddressMargin = resources.getDimensionPixelSize(R.dimen.map_search_by_address_margin)
        main_back_button.setOnClickListener { onBackClicked(it) }
        search_name.setOnClickListener { onSearchByAddressClicked(it) }
        // Camera events are tied to the view lifecycle so they stop when the view is destroyed,
        // even if the fragment is kept.
        circle_map_view.getCameraMoveEvents()
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ event: CircleMapView.CameraMoveEvent -> onCameraMoved(event) }, { })
        setupUiForState(false)
        // Needed because the listing view's height, which sets the criteria-state map padding, is
        // only known after layout.
        shared_listing_view.addOnLayoutChangeListener(this)
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Runs once: the listener removes itself on the first layout.
        shared_listing_view.removeOnLayoutChangeListener(this)
        if (searchCircleState == SearchCircleState.SETTING_CRITERIA) {
            // After restoring into SETTING_CRITERIA, the draft name and origin are applied again,
            // and the UI is set up again now that shared_listing_view has a height to use as
            // bottom map padding.
            startSearchAt(
                SearchManager.draft.value?.getOrNull()?.name ?: "",
                searchNameOrigin
            )
            setupUiForState(false)
            circle_map_view?.zoomToDraftCircle()
        }
    }

    private fun onBackClicked(v: View) {
        activity?.onBackPressed()
    }

    private fun onSearchByAddressClicked(v: View) {
        launchAddressSearch()
    }

    private fun onCameraMoved(event: CircleMapView.CameraMoveEvent) {
        val (position, movedByUser) = event
        // Within 300 (as measured by distanceTo) of the origin the name still fits the view;
        // beyond that, a drag by the user clears it.
        val tooFarFromOrigin =
            searchNameOrigin.isValid() && position.distanceTo(searchNameOrigin.toLatLng()) > 300f
        // Moves made by code, such as zooms, never clear the name, and neither do moves in
        // SETTING_CRITERIA.
        if (movedByUser && searchCircleState != SearchCircleState.SETTING_CRITERIA && tooFarFromOrigin) {
            clearSearchName()
        }
    }

    fun onActivateToggle(resume: Boolean) {
        if (resume) {
            AnalyticsTracker.track("Activate circle clicked")
            // Without a token, the pending-signup flag is set and SignUpDialog is shown.
            // Dismissing it starts LoginActivity, and a successful return lets onResume finish the
            // activation.
            if (!LoginManager.hasUserToken()) {
                SearchManager.setPendingSignup(true)
                val dialog = SignUpDialog()
                dialog.showDialogFragment(childFragmentManager)
            } else {
                activateCircle()
            }
        } else {
            resetToMap()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.debug(TAG, "onActivityResult $requestCode $resultCode")
        if (requestCode == PURCHASE_REQUEST_CODE) {
            // After a purchase, a circle is added only if the user is still on the plain map.
            if (resultCode == Activity.RESULT_OK && searchCircleState == SearchCircleState.SHOWING_MAP) {
                startAddCircle()
            } else if (resultCode == PurchasingActivity.RESULT_PENDING_RESOLVED) {
                // An interrupted purchase was completed
                view?.let {
                    Snackbar.make(
                        it,
                        R.string.interrupted_purchase_successfully_completed,
                        Snackbar.LENGTH_LONG
                    ).show()
                }
                if (searchCircleState == SearchCircleState.SHOWING_MAP) startAddCircle()
            }
        } else if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK && searchCircleState == SearchCircleState.SETTING_CRITERIA) {
            returnedFromLogin = true
        } else if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val place = Autocomplete.getPlaceFromIntent(data)
                LogUtil.debug(TAG, "Place: ${place.name}")
                // The non-null assertion relies on LAT_LNG being among the fields
                // launchAddressSearch asks for.
                val placeLocation = place.latLng!!
                startSearchAt(place.name.toString(), SerializableLatLng(placeLocation))
                circle_map_view?.zoomToLocation(placeLocation)
                AnalyticsTracker.track("Selected location from search results")
            } else {
                AnalyticsTracker.track("Search by location cancelled")
            }
            // Cleared for every result, so the autocomplete screen can be opened again.
            showingPlacesActivity = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Sets the first camera position only when the map is not yet zoomed and the plain map is
        // showing.
        if (!circle_map_view.zoomed && searchCircleState == SearchCircleState.SHOWING_MAP) {
            // When the searches relay has no value yet, the comparison with true fails and the
            // else branch zooms to search results instead of the user's location.
            if (SearchManager.searches.value?.none { it.status == SearchStatus.ACTIVE } == true) {
                moveToUserLocation()
            } else {
                circle_map_view.zoomToSearchResults()
            }
        }
        // The map view needs these lifecycle calls forwarded from the host fragment.
        circle_map_view.onStart()
    }

    override fun onStop() {
        super.onStop()
        circle_map_view.onStop()
    }

    override fun onResume() {
        super.onResume()
        circle_map_view.onResume()
        // Consumes the flag that the login result set, so activation happens once.
        if (returnedFromLogin) {
            returnedFromLogin = false
            activateCircle()
        }
        setupUiForState(false)
    }

    override fun onPause() {
        super.onPause()
        circle_map_view.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        circle_map_view.release()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Map state is saved next to the fragment's own instanceState properties; onViewCreated
        // and onCreate read them back.
        circle_map_view?.saveMapState(outState)
        saveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        circle_map_view.onLowMemory()
    }

    // Handles a back press; returns false when there is nothing to step back from
    override fun isAnalyticsEnabled(): Boolean {
        // In SETTING_CRITERIA this pops the criteria fragment added under "search", returns to
        // SETTING_CIRCLE, puts back the stored draft circle and resets the draft. The state is set
        // before setupUiForState so the right layout is chosen.
        return when (searchCircleState) {
            SearchCircleState.SHOWING_MAP -> false
            SearchCircleState.SETTING_CIRCLE -> {
                resetToMap()
                true
            }
            SearchCircleState.SETTING_CRITERIA -> {
                childFragmentManager.popBackStack()
                searchCircleState = SearchCircleState.SETTING_CIRCLE
                setupUiForState(true)
                circle_map_view.restoreDraftCircle()
                SearchManager.resetDraft()
                true
            }
        }
    }

    private fun resetToMap() {
        // The name is cleared before the draft is reset, and the state changes before
        // setupUiForState reads it.
        clearSearchName()
        searchCircleState = SearchCircleState.SHOWING_MAP
        SearchManager.resetDraft()
        setupUiForState(true)
    }

    private fun onFabClicked() {
        // Zero, or any lower value, sends the user to purchasing instead of adding a circle.
        if (ProfileManager.currentProfile.available_circles < 1) {
            startPurchase()
        } else {
            startAddCircle()
        }
    }

    private fun activateCircle() {
        createSearchFromDraft()
    }

    private fun startAddCircle() {
        AnalyticsTracker.track("Add circle clicked")
        searchCircleState = SearchCircleState.SETTING_CIRCLE
        // The fab centre is shifted into the map view's coordinates by subtracting the map's top,
        // so the circle grows from the fab. For example, fab top 900, bottom 1000 and map top 100
        // give y 850.
        val fabCenterX = (fab.left + fab.right) / 2f
        val top = circle_map_view.top
        val fabCenterY = (fab.top + fab.bottom) / 2f - top
        val fabWidth = fab.width.toFloat()
        circle_map_view.addCircle(fabCenterX, fabCenterY, fabWidth)
        setupUiForState(true)
    }

    /**
     * Sets map padding, interaction and the fab for the current state, then hands off to
     * updateUiForStateChange for the top bar, and finally publishes whether the user is off the
     * map.
     */
    private fun setupUiForState(animate: Boolean) {
        LogUtil.debug(TAG, "setupUiForState $searchCircleState animated=$animate")
        when (searchCircleState) {
            SearchCircleState.SHOWING_MAP -> {
                // The top padding keeps map content and controls below the action bar area.
                circle_map_view.setMapPadding(0, actionBarHeight, 0, 0)
                fab.showAddIcon()
                circle_map_view.resetCircle()
                circle_map_view.allowInteraction = true
                fab.setOnClickListener { onMapFabClicked(it) }
            }
            SearchCircleState.SETTING_CIRCLE -> {
                circle_map_view.setMapPadding(0, actionBarHeight, 0, 0)
                circle_map_view.allowInteraction = true
                if (animate) {
                    fab.hideFab()
                    // Waits for the first false from circleAnimatingEvents, which marks the end of
                    // the circle animation, before showing the check icon. It uses false if the
                    // stream completes without one, and stops waiting on pause.
                    circle_map_view.circleAnimatingEvents()
                        .filter { !it }
                        .first(false)
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                        .subscribe({ done: Boolean -> onCircleAnimationDone(done) }, { error: Throwable -> logAnimationError(error) })
                } else {
                    fab.showCheckIcon()
                }
                fab.setOnClickListener { confirmDraftCircle() }
            }
            SearchCircleState.SETTING_CRITERIA -> {
                // The bottom padding equals the listing view's height, so the zoomed draft circle
                // stays visible above it.
                circle_map_view
                    .setMapPadding(
                        0, actionBarHeight, 0,
                        shared_listing_view.height
                    )
                circle_map_view.allowInteraction = false
                fab.hideFab()
            }
        }
        updateUiForStateChange(animate)
        uiStateRelay.accept(searchCircleState != SearchCircleState.SHOWING_MAP)
    }

    private fun onMapFabClicked(v: View) {
        onFabClicked()
    }

    private fun onCircleAnimationDone(done: Boolean) {
        // The check icon is shown only if the user is still setting the circle when the animation
        // ends.
        if (searchCircleState == SearchCircleState.SETTING_CIRCLE) fab.showCheckIcon()
    }

    private fun logAnimationError(error: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Error setupUiForState circle_map_view.isAnimationRunning", error)
    }

    private fun updateUiForStateChange(animate: Boolean) {
        // If a delayed update is pending, it is cancelled and applied now, so a fast second change
        // can't be overwritten later by the older one.
        if (pendingStateTimer != null) {
            pendingStateTimer!!.dispose()
            pendingStateTimer = null
            applyUiForState(animate)
        } else if (previousState != searchCircleState) {
            // Only the move from the plain map to circle setting delays the top bar, by 200 ms on
            // the main thread. Other changes apply at once, and repeating the same state does
            // nothing.
            if (searchCircleState == SearchCircleState.SETTING_CIRCLE && previousState == SearchCircleState.SHOWING_MAP) {
                pendingStateTimer = Single.timer(200L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                    .subscribe({ applyStateAfterDelay(animate, it) }, { error: Throwable -> logToolbarError(error) })
            } else {
                applyUiForState(animate)
            }
        }
        previousState = searchCircleState
    }

    /**
     * The timer's tick value is ignored.
     */
    private fun applyStateAfterDelay(animate: Boolean, timestamp: Long) = applyUiForState(animate)

    private fun logToolbarError(error: Throwable) {
        LogUtil.errorWithThrowable(TAG, "toolbar update timer onError", error)
    }

    private fun applyUiForState(animate: Boolean) {
        // Clearing the timer here marks the delayed update as done when it fires.
        pendingStateTimer = null
        // No transition on the first apply, when there is no earlier layout to animate from.
        if (animate && previousState != null) {
            TransitionManager.beginDelayedTransition(top_bar_container)
        }
        when (searchCircleState) {
            SearchCircleState.SHOWING_MAP -> {
                search_name.setGravity(Gravity.START)
                main_back_button.setGone(true)
                search_by_address_layout.setPaddingAll(searchByAddressMargin)
                search_by_address_layout.setTopMargin(searchByAddressTopMargin)
                search_by_address_button.setGone(false)
            }
            SearchCircleState.SETTING_CIRCLE -> {
                search_name.setGravity(Gravity.START)
                main_back_button.setGone(true)
                search_by_address_layout.setPaddingAll(searchByAddressMargin)
                search_by_address_layout.setTopMargin(searchByAddressCircleTopMargin)
                search_by_address_button.setGone(false)
            }
            // In the criteria step the name field moves to the end, the back button appears and
            // the address button hides.
            SearchCircleState.SETTING_CRITERIA -> {
                search_name.setGravity(Gravity.END)
                main_back_button.setGone(false)
                search_by_address_layout.setPadding(0, 0, 0, searchByAddressMargin)
                search_by_address_layout.setTopMargin(0)
                search_by_address_button.setGone(true)
            }
        }
        previousState = searchCircleState
    }

    /**
     * Changes the margin only for views inside a RelativeLayout; other views are left alone.
     * Assigning layoutParams again triggers a new layout.
     */
    private fun View.setTopMargin(topMargin: Int) {
        val params = layoutParams as? RelativeLayout.LayoutParams
        if (params != null) {
            params.topMargin = topMargin
            layoutParams = params
        }
    }

    private fun startPurchase() {
        val intent = Intent(context, PurchasingActivity::class.java)
        startActivityForResult(intent, PURCHASE_REQUEST_CODE)
        val activity: Activity? = activity
        // Zero animation resources turn off the activity switch animation.
        activity?.overridePendingTransition(0, 0)
    }

    private fun confirmDraftCircle() {
        // Takes the first value of the animation stream, blocking until one arrives; null map view
        // counts as not animating.
        val isAnimationRunning = circle_map_view?.circleAnimatingEvents()?.blockingFirst() ?: false
        // Confirms only if not already in criteria, no animation is running and the map view
        // allows another circle.
        if (searchCircleState != SearchCircleState.SETTING_CRITERIA && !isAnimationRunning && circle_map_view.canAddCircle) {
            circle_map_view.storeDraftCircle()
            circle_map_view.deselectCircles()
            searchCircleState = SearchCircleState.SETTING_CRITERIA
            val revealStartX = (fab.left + fab.right) / 2
            // Reveal coordinates are given relative to shared_listing_view, where the criteria
            // fragment is shown, and passed to it as arguments.
            val revealStartY = (fab.top + fab.bottom) / 2 - shared_listing_view.top
            val revealStartSize = fab.width.toFloat()
            val fragment: Fragment = ApartmentCriteriaFragment()
            val arguments = Bundle()
            arguments.putInt("com.dravafen.igglo.reveal_start_x", revealStartX)
            arguments.putInt("com.dravafen.igglo.reveal_start_y", revealStartY)
            arguments.putFloat("com.dravafen.igglo.reveal_start_size", revealStartSize)
            fragment.arguments = arguments
            // Adding to the "search" back stack is what lets the back handling and selectSearch
            // pop the criteria fragment later.
            childFragmentManager.commit {
                add(R.id.fragment_container, fragment)
                setCustomAnimations(0, R.anim.slide_out_down, 0, R.anim.slide_out_down)
                addToBackStack("search")
            }
            setupUiForState(true)
            circle_map_view.zoomToDraftCircle()
            val currentName = SearchManager.draft.value?.getOrNull()?.name
            // Without a name, the draft circle's centre is reverse-geocoded. Both an error and an
            // empty lookup fall back to the unnamed-search string, and the centre becomes the name
            // origin.
            if (currentName.isNullOrEmpty()) {
                val draftCircle = circle_map_view.draftCircle
                if (draftCircle != null) {
                    val (latitude, longitude) = draftCircle
                    val origin = SerializableLatLng(latitude, longitude)
                    val unnamed = getString(R.string.map_view_search_by_address_unnamed_search)
                    geocoder.addressForCoordinates(latitude, longitude)
                        .onErrorReturn { unnamed }
                        .toSingle(unnamed)
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                        .subscribe({ name: String -> startSearchAt(name, origin) }, { error: Throwable -> onAddressLookupError(origin, error) })
                }
            }
            AnalyticsTracker.track("Circle location confirmed")
        }
    }

    private fun onAddressLookupError(origin: SerializableLatLng, error: Throwable) {
        LogUtil.errorWithThrowable(TAG, "addressForCoordinates spurious onError", error)
        startSearchAt("", origin)
    }

    private fun createSearchFromDraft() {
        // Throws if there is no draft circle; returns without doing anything if the fragment is
        // detached.
        val draftCircle = circle_map_view.draftCircle ?: throw IllegalStateException("No draft circle")
        val context = this.context ?: return
        // Copies the circle into the draft; toInt truncates the radius, so 1500.7 becomes 1500.
        SearchManager.editDraft {
            it.copy(latitude = draftCircle.latitude, longitude = draftCircle.longitude, radius = draftCircle.radius.toInt())
        }
        // Posts the draft. The busy relay goes true on subscribe and false in doFinally, which
        // runs on success, error or disposal.
        RestClient.api
            .createSearch(SearchManager.draft.value!!.get())
            .retryObservableWithResId(context, R.string.map_view_create_circle_failed)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onCreateSearchStarted(it) }
            .doFinally { onCreateSearchFinished() }
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ response: CreateOrExtendSearchResponse -> onSearchCreated(response) }, { error: Throwable -> onSearchCreateError(error) })
    }

    private fun onCreateSearchStarted(disposable: Disposable) {
        searchInProgressRelay.accept(true)
    }

    private fun onCreateSearchFinished() {
        searchInProgressRelay.accept(false)
    }

    private fun onSearchCreateError(error: Throwable) {
        // Only the no-circles error is handled here, by opening purchasing; other errors end
        // without further action.
        if (error is NoCirclesAvailableException) startPurchase()
    }

    private fun onSearchCreated(response: CreateOrExtendSearchResponse) {
        selectSearch(response.search)
        ProfileManager.updateWeightClasses(response.available_circles)
    }

    private fun selectSearch(search: Search) {
        // The dialog's arguments are the pending-signup flag and whether the profile is
        // unverified. Its dismissal continues in onDialogDismissed.
        val dialog = CircleAddedDialog().withArguments(SearchManager.isPendingSignup, ProfileManager.currentProfile.status == UserStatus.UNVERIFIED)
        dialog.showDialogFragment(childFragmentManager)
        childFragmentManager.popBackStack()
        // Stored so that startSearchEntryActivity can open the new search later; a missing id
        // becomes an empty string.
        searchId = search.search_id ?: ""
        SearchManager.hasNewSearch = true
        resetToMap()
        searchCircleState = SearchCircleState.SHOWING_MAP
        setupUiForState(true)
        circle_map_view?.zoomToSearch(search)
    }

    private val baseActivity: BaseActivity?
        get() = activity as BaseActivity

    private fun moveToUserLocation() {
        // The location request is disposed on stop; without permission it asks for one, and
        // onPermissionResult comes back here.
        if (hasLocationPermission) {
            baseActivity?.let {
                it.requestCurrentLocation()
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                    .subscribe({ location: Location -> centerOnLocation(location) }, { throwable: Throwable -> onLocationError(throwable) })
            }
        } else {
            requestLocationPermission()
        }
    }

    private fun onLocationError(throwable: Throwable) {
        LogUtil.warning(TAG, "Error getting user location: $throwable")
        circle_map_view?.moveToDefaultLocation()
    }

    private fun centerOnLocation(location: Location) {
        val bounds = MapDefaults.finlandBounds
        // Locations outside MapDefaults.finlandBounds fall back to the default map location.
        if (bounds.contains(location.toLatLng())) {
            circle_map_view?.zoomToLocation(location.toLatLng())
        } else {
            circle_map_view?.moveToDefaultLocation()
        }
    }

    private val hasLocationPermission: Boolean
        get() {
            // A detached fragment counts as not having permission.
            val context = context ?: return false
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    private fun requestLocationPermission() {
        RxPermissions(this)
            .request(Manifest.permission.ACCESS_FINE_LOCATION)
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
            .subscribe({ result: Boolean -> onPermissionResult(result) }, { throwable: Throwable -> logLocationError(throwable) })
    }

    private fun onPermissionResult(result: Boolean) {
        // Granted tries the location again; denied falls back to the default location.
        if (result) moveToUserLocation() else circle_map_view?.moveToDefaultLocation()
    }

    private fun logLocationError(throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Failed to get user location:", throwable)
    }

    private fun clearSearchName() {
        LogUtil.debug(TAG, "clearSearchNameText")
        // Invalidating the origin stops onCameraMoved from clearing the name again on later drags.
        searchNameOrigin = SerializableLatLng.invalid
        SearchManager.editDraft { it.copy(name = "") }
    }

    private fun startSearchAt(searchName: String, searchNameOrigin: SerializableLatLng) {
        LogUtil.debug(TAG, "searchName: $searchName")
        // The origin is stored even when detached, but the name is updated only while a context is
        // available, because makeUniqueName needs one.
        this.searchNameOrigin = searchNameOrigin
        context?.let { context ->
            SearchManager.editDraft {
                it.copy(
                    name = SearchManager.makeUniqueName(searchName, context)
                )
            }
        }
    }

    private fun launchAddressSearch() {
        // Does nothing in the criteria step or while the autocomplete screen is already open.
        if (searchCircleState != SearchCircleState.SETTING_CRITERIA && !showingPlacesActivity) {
            val context = this.context ?: return
            // Places is initialized once, on first use, with the key read from the app's manifest
            // meta-data.
            if (placesClient == null) {
                Places.initialize(
                    activity?.applicationContext!!,
                    context.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    ).metaData.getString("com.google.android.geo.API_KEY", ""))
                placesClient = Places.createClient(context)
            }
            val fields = listOf(
                Place.Field.NAME,
                Place.Field.LAT_LNG
            )
            // Asks only for name and coordinates, restricted to geocode results in country code
            // "FI", shown as an overlay.
            val intent = Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY,
                fields
            ).setTypeFilter(TypeFilter.GEOCODE)
                .setCountry("FI")
                .build(context)
            startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
            // Set after launch and kept in instance state, so a second tap can't open it twice;
            // onActivityResult clears it.
            showingPlacesActivity = true
            AnalyticsTracker.track("Search location by address clicked")
        }
    }

    override fun onDialogDismissed(dialog: FullscreenDialog) {
        if (context == null) return
        // After the circle-added dialog, a campaign claim shows a success or failure reward
        // dialog, or goes straight to the search entry screen. Dismissing either reward dialog
        // also leads there.
        if (dialog is CircleAddedDialog) {
            CampaignManager.claimCampaign(activity!!, this,
                { referringCampaign ->
                    ReferrerRewardSuccessDialog().withCampaign(referringCampaign).showDialogFragment(childFragmentManager)
                },
                { referringCampaign ->
                    ReferrerRewardFailedDialog().withCampaign(referringCampaign).showDialogFragment(childFragmentManager)
                },
                { startSearchEntryActivity() })
        } else {
            if (dialog is SignUpDialog) {
                // Login is started for a result so that a successful sign-up can finish the circle
                // in onResume.
                val loginIntent = Intent(context, LoginActivity::class.java)
                loginIntent.putExtra(LoginActivity.SIGNING_UP_TO_ADD_CIRCLE, true)
                startActivityForResult(loginIntent, LOGIN_REQUEST_CODE)
            } else if (dialog is ReferrerRewardSuccessDialog || dialog is ReferrerRewardFailedDialog) {
                startSearchEntryActivity()
            }
        }
    }

    override fun onButtonClick(dialog: FullscreenDialog, button: FullscreenDialog.ButtonType) {}

    private fun startSearchEntryActivity() {
        val intent = Intent(context, SearchEntryActivity::class.java)
        intent.putExtra(SearchEntryActivity.SEARCH_ID_KEY, searchId)
        startActivity(intent)
    }

    companion object {
        private const val TAG = "MapViewFragment"
        /**
         * These codes tell apart the login, autocomplete and purchase results in onActivityResult.
         */
        private const val LOGIN_REQUEST_CODE = 100
        private const val AUTOCOMPLETE_REQUEST_CODE = 200
        private const val PURCHASE_REQUEST_CODE = 300
    }
}
