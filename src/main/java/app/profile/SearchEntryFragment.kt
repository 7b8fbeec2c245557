/*
 * Shows one saved search, picked by an id passed in the fragment arguments, as a screen of listing
 * and click counts, a carousel of matched apartments, an expiry message and a static map.
 * onViewCreated reads the id and renders at once from the values SearchManager and MatchManager
 * already hold, then zips a backend fetch of the search with freshly fetched matches and renders
 * again. renderSearch can therefore run several times, so the flags rendered, hasListings,
 * overlayReady and mapStyled let the one-time setup happen only once. isFinishing blocks loading
 * and rendering while a delete request is in flight. Dialog callbacks send primary-button clicks
 * to deleteCircle or extendCircle.
 */
package app.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper

import app.dialog.CircleExtendedDialog
import app.dialog.DeleteCircleConfirmationDialog
import app.dialog.ExtendCircleDialog
import app.dialog.FullscreenDialog
import app.extensions.AnalyticsTracker
import app.extensions.MatchManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.canonicalClassName
import app.extensions.getOrNull
import app.extensions.includeSearch
import app.extensions.retryObservableWithResId

import search.summary.SearchSummary

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.material.snackbar.Snackbar
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.EditCircleLocationActivity
import com.dravafen.igglo.activity.ListingActivity
import com.dravafen.igglo.activity.PurchasingActivity
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.RemoveSearchResponse
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.OfferedApartment
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.FormatUtils
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.MapMarkerManager
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.util.dpToPx
import com.dravafen.igglo.util.observeMapWhenReady
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible

import com.uber.autodispose.android.lifecycle.autoDispose

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils

import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.rxkotlin.Singles

import kotlinx.android.synthetic.main.fragment_search_entry.*

private const val SEARCH_ID_ARGUMENT = "com.dravafen.igglo.SearchEntryActivity.search_id"

class SearchEntryFragment : BaseListingFragment(), FullscreenDialog.Listener {
	private val logTag = "SearchEntryViewFragment"
	/**
	 * Empty until onViewCreated reads the argument, and replaced with the search's searchIdOrDraft
	 * when the map overlay is first set up.
	 */
	private var searchId = ""
	/**
	 * Set only after a non-null map has been styled, so later calls to applyMapStyle return early.
	 */
	private var mapStyled = false
	private var googleMap: GoogleMap? = null
	private var mapOverlay: MapMarkerManager? = null
	/**
	 * Keeps repeated renders from building a second MapMarkerManager.
	 */
	private var overlayReady: Boolean = false
	/**
	 * False until the first renderSearch finishes its setup; it decides whether the feature
	 * listing shows its initial state and whether the carousel may animate in.
	 */
	private var rendered = false
	/**
	 * Becomes true the first time a render has matches and is never reset, so later renders reuse
	 * the carousel adapter.
	 */
	private var hasListings = false
	/**
	 * Held so that a later absent error can dismiss the indefinite snackbar.
	 */
	private var editSnackbar: Snackbar? = null
	/**
	 * Set by deleteCircle so that loads and renders return early for a search that is being
	 * removed.
	 */
	private var isFinishing = false
	/**
	 * Built in onAttach because it needs a Context; its entries are passed to the feature listing
	 * view.
	 */
	private lateinit var fmtHelper: SearchSummary

	override fun onAttach(context: Context) {
		super.onAttach(context)
		fmtHelper = SearchSummary(context)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_search_entry, container, false)
	}

	override fun onDestroyView() {
		// Disposed before super so the view is released while it still exists; the null check
		// covers a view that was never inflated.
		feature_listing_view?.dispose()
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		LogUtil.debug(logTag, "onViewCreated")
		// Without an attached context none of the setup below runs.
		val context = this.context ?: return

		// A missing argument leaves the id empty, and an empty id matches no search.
		searchId = arguments?.getString(SEARCH_ID_ARGUMENT) ?: ""
		// Each of the two words gets its own color span, joined by a plain space.
		delete_circle_button.setText(
			SpannableStringBuilder()
				.append(getString(R.string.delete_circle_text), ForegroundColorSpan(this.getThemeColor(R.color.dusty_lavender)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
				.append(" ")
				.append(getString(R.string.delete_circle_button), ForegroundColorSpan(this.getThemeColor(R.color.awesome)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE),
			TextView.BufferType.SPANNABLE
		)

		// This first map subscription only styles the map; the overlay waits for renderSearch,
		// which has a search to place on it.
		getMapFragment()
			.observeMapWhenReady(map_layout)
			.observeOn(mainThread())
			.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
			.subscribe { it ->
				googleMap = it
				applyMapStyle()
			}

		// The cached render comes first so content appears at once; the zipped backend load then
		// renders over it.
		loadSearchAndMatches()
		loadSearchWithMatches()

		edit_circle_location_button.setOnClickListener {
			val intent = Intent(context, EditCircleLocationActivity::class.java).apply {
				putExtra(
						"com.dravafen.igglo.EditCircleLocationActivity.search_id",
						searchId
					)
			}
			context.startActivity(intent)
		}

		val searchManager = SearchManager

		// errors emits an Optional: a present value opens a retry snackbar, and an absent one
		// dismisses it.
		searchManager.errors
			.observeOn(mainThread())
			.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
			.subscribe({ editError ->
				if (editError.isPresent()) {
					val snackbar = Snackbar.make(view, R.string.search_entry_editing_failed, Snackbar.LENGTH_INDEFINITE)
					snackbar.setAction(R.string.generic_button_retry_short) {
						// Resubmit the last edit that failed
						val manager = SearchManager
						manager.editingSearch.value?.getOrNull()?.let { search ->
							manager.saveSearch(search)
						}
					}
					snackbar.show()
					editSnackbar = snackbar
				} else {
					editSnackbar?.dismiss()
					editSnackbar = null
				}
			}) {
				LogUtil.errorWithThrowable(logTag, "editErrors onError", it)
			}

		// distinctUntilChanged delivers each changed version of the search, so its edits refit the
		// map and retitle the toolbar through this stream.
		searchManager
			.searches
			.map { searches ->
				Optional
					.ofNullable(searches.find { it.search_id == searchId })
			}
			.filter { it.isPresent() }
			.map { it.get() }
			.distinctUntilChanged()
			.observeOn(mainThread())
			.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
			.subscribe ( ::searchChanged ) {
				LogUtil.errorWithThrowable(logTag, "searches onError", it)
			}
	}

	/**
	 * The zip emits only when both the search and the matches arrive. If either fails, the error
	 * branch shows a dialog that closes the activity when it is dismissed. Matches are kept only
	 * when their search_id equals searchId.
	 */
	private fun loadSearchWithMatches() {
		if (isFinishing) return
		val fetchSearch = SearchManager
			.observeSearchFromBackend(searchId)
			.toSingle()

		val fetchMatches = MatchManager
			.fetchMatches()
			.map { matches ->
				matches.filter { match ->
					match.search_id == this.searchId
				}
			}

		Singles.zip(fetchSearch, fetchMatches) { search, matches -> search to matches }
			.observeOn(mainThread())
			.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
			.subscribe({ pair ->
				val (search, matches) = pair

				// The spinner is hidden here on success; on failure showFetchFailedDialog hides
				// it.
				search_entry_progress_bar_layout.setGone(true)

				renderSearch(search = search, matches = matches)
				fitMapToSearch(search)
			}) {
				LogUtil.errorWithThrowable(logTag, "Getting matches failed", it)
				showFetchFailedDialog()
			}
	}

	/**
	 * Synchronous render from the cached values. If the search is not cached yet nothing renders,
	 * but the scroll still resets to the top.
	 */
	private fun loadSearchAndMatches() {
		if (isFinishing) return

		val search = SearchManager
			.searches
			.value
			?.firstOrNull { search -> search.search_id == this.searchId }

		val matches = MatchManager
			.getMatches()
			.filter { match -> match.search_id == this.searchId }

		if (search != null) {
			renderSearch(search, matches)
		}

		search_entry_container?.smoothScrollTo(0, 0)
	}

	/**
	 * Fed by the distinct searches stream, so it runs once for each changed version of this
	 * search.
	 */
	private fun searchChanged(search: Search) {
		fitMapToSearch(search)

		setActivityTitle(search.name)
	}

	/**
	 * The local copy is removed before the activity finishes; isFinishing stays true because the
	 * screen is closing.
	 */
	private fun onDeleteSuccess(response: RemoveSearchResponse) {
		SearchManager.removeSearch(searchId)

		AnalyticsTracker.track("Circle deleted")
		ProfileManager.updateWeightClasses(response.available_circles)
		activity?.finish()
	}

	private fun onDeleteError(error: Throwable) {
		LogUtil.warningWithThrowable(logTag, "Unable to delete circle", error)
		// The delete is over, so loading and rendering may run again.
		isFinishing = false
	}

	/**
	 * The OK button does nothing beyond dismissing the dialog.
	 */
	private fun showExtendFailedDialog() {
		LogUtil.debug(logTag, "showExtendingFailedError")
		AlertDialog.Builder(context)
			.setTitle(R.string.generic_error_title)
			.setMessage(R.string.circle_extension_failed_text)
			.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> Unit })
			.show()
	}

	private fun showFetchFailedDialog() {
		// Failures can arrive after the fragment is detached. Because dismissing the dialog
		// finishes the activity, a failed fetch always ends the screen.
		if (!isAdded) return
		search_entry_progress_bar_layout.setGone(true)
		AlertDialog.Builder(context)
			.setTitle(R.string.generic_error_title)
			.setMessage(R.string.fetching_search_failed_text)
			.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> Unit })
			.setOnDismissListener { activity?.finish() }
			.show()
	}

	/**
	 * Runs from both the cached and the backend paths and after an extension, so each step must
	 * tolerate repetition; one-time work is gated by the flags.
	 */
	private fun renderSearch(search: Search, matches: List<OfferedApartment>) {
		if (isFinishing) return
		val context = this.context ?: return

		setActivityTitle(search.name)

		// Animates only when an already rendered screen goes from having no listings to having
		// some.
		if (rendered && !hasListings && matches.isNotEmpty()) {
			TransitionManager.beginDelayedTransition(search_entry_content)
		}

		SearchManager.fetchSearches(refresh = true)

		feature_listing_view
			.startEditing(search, childFragmentManager, fmtHelper.entries, {})

		if (!rendered) {
			feature_listing_view.showInitialState()
		}

		rendered = true

		delete_circle_button.setOnClickListener {
			DeleteCircleConfirmationDialog().let { dialog ->
				dialog.show(childFragmentManager, dialog.canonicalClassName)
			}
		}

		// Every render subscribes to the map, but after the first overlay setup setupMapOverlay
		// returns early.
		getMapFragment()
			.observeMapWhenReady(map_layout)
			.observeOn(mainThread())
			.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
			.subscribe { it ->
				googleMap = it
				setupMapOverlay(search)
			}

		// Missing counts become 0; for example, a null times_clicked shows as viewed 0 times.
		val stats = SearchStats(
			search.times_listed ?: 0,
			search.times_clicked ?: 0,
			matches.size
		)

		val boldFont = TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")

		// The plural form is chosen from the count, and formatWithSpans inserts the number in bold
		// with the accent color; for example, listed = 1 picks the singular string.
		val listedText = resources.getQuantityString(R.plurals.search_entry_listed_x_times, stats.listed)
		times_listed_text.text = FormatUtils.formatWithSpans(
			listedText,
			arrayOf<Any?>(stats.listed),
			arrayOf<Any>(
				CalligraphyTypefaceSpan(boldFont),
				ForegroundColorSpan(getThemeColor(R.color.eggplant_two))
			)
		)

		val viewedText = resources.getQuantityString(R.plurals.search_entry_viewed_x_times, stats.viewed)
		times_viewed_text.text = FormatUtils.formatWithSpans(
			viewedText,
			arrayOf<Any?>(stats.viewed),
			arrayOf<Any>(
				CalligraphyTypefaceSpan(boldFont),
				ForegroundColorSpan(getThemeColor(R.color.eggplant_two))
			)
		)

		// The apartment count line is hidden when there are no matches.
		apartment_count_text.text = getQuantityText(R.plurals.available_apartments_in_your_circle, stats.apartments)
		apartment_count_text.setGone(stats.apartments == 0)

		// isExpired is checked first, so it takes precedence over isExpiringSoon.
		when {
			search.isExpired -> {
				showEmptyState(getString(R.string.search_entry_expired_text))

				times_listed_text
					.setTextColor(getThemeColor(R.color.expired_circle_info_text_color))
				times_viewed_text
					.setTextColor(getThemeColor(R.color.expired_circle_info_text_color))
			}

			search.isExpiringSoon -> {
				showEmptyState(getString(R.string.search_entry_about_to_expire_text))
			}

			else -> {
				// Active searches get no extend button, and the sit-back message shows only while
				// there are no matches.
				extend_circle_button.setGone(true)

				sit_back_text.text = getString(R.string.search_entry_sit_back_text)
				sit_back_illustration.setImageResource(R.drawable.sit_back_illus)

				sit_back_text.setGone(matches.isNotEmpty())
				sit_back_illustration.setGone(matches.isNotEmpty())
				sit_back_divider.setGone(matches.isNotEmpty())
			}
		}

		apartment_match_divider.setGone(matches.isEmpty())

		if (matches.isNotEmpty()) {
			// The first non-empty matches build a horizontal carousel that snaps one item at a
			// time. Later renders only pass the new matches to the existing adapter, so the snap
			// helper and padding decoration are attached once.
			if (!hasListings) {
				apartment_list?.run {
					setVisibleOrInvisible(true)

					setHasFixedSize(true)

					layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

					adapter = MatchCarouselAdapter(context).apply { setMatches(matches) }

					PagerSnapHelper().attachToRecyclerView(this)

					addItemDecoration(HorizontalPaddingDecoration())
				}
			} else {
				(apartment_list?.adapter as? MatchCarouselAdapter)?.apply { setMatches(matches) }
			}

			// Stays true even if a later render has no matches.
			hasListings = true
		}
	}

	/**
	 * Shows the message with the extend button. That button opens ExtendCircleDialog, whose
	 * primary button reaches extendCircle through onButtonClick.
	 */
	private fun showEmptyState(text: String) {
		sit_back_text.setGone(false)
		sit_back_illustration.setGone(false)
		sit_back_divider.setGone(false)

		sit_back_text.text = text
		sit_back_illustration.setImageResource(R.drawable.add_new_circles_illustration)

		extend_circle_button.setVisibleOrInvisible(true)
		extend_circle_button.setOnClickListener {
			ExtendCircleDialog().showDialogFragment(childFragmentManager)
		}
	}

	/**
	 * Does nothing when the host activity is not a SearchEntryActivity.
	 */
	private fun setActivityTitle(title: String) =
		(activity as? SearchEntryActivity)?.setToolbarTitle(title)

	override fun onDialogDismissed(dialog: FullscreenDialog) {
		// Scrolls to the top after the extension dialog closes so the refreshed state is in view.
		when (dialog) {
			is CircleExtendedDialog -> search_entry_container?.smoothScrollTo(0, 0)
		}
	}

	override fun onButtonClick(dialog: FullscreenDialog, buttonType: FullscreenDialog.ButtonType) {
		// Only primary buttons act; any other button type is ignored.
		if (buttonType != FullscreenDialog.ButtonType.PRIMARY_BUTTON) return

		when (dialog) {
			is DeleteCircleConfirmationDialog -> deleteCircle()
			is ExtendCircleDialog -> extendCircle()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// 300 is the purchase request; result code 3 reports an interrupted purchase that still completed
		if (requestCode == 300) {
			if (resultCode == Activity.RESULT_OK) {
				extendCircle()
			} else if (resultCode == PurchasingActivity.RESULT_PENDING_RESOLVED) {
				// If the view is gone the snackbar is skipped, but the extension still runs.
				view?.let {
					Snackbar.make(it, R.string.interrupted_purchase_successfully_completed, Snackbar.LENGTH_LONG)
						.show()
				}
				extendCircle()
			}
		}
	}

	/**
	 * Refetches the search. On success the screen re-renders from the cached values and shows
	 * CircleExtendedDialog; on failure an alert appears.
	 */
	private fun extendCircle() {
		LogUtil.debug(logTag, "extendCircle")
		SearchManager
			.fetchSearch(searchId)
			.observeOn(mainThread())
			.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
			.subscribe(::onExtendSuccess, ::onExtendError)
	}

	private fun deleteCircle() {
		val context = this.context ?: return
		// Set before the request so that renders arriving in the meantime are skipped;
		// onDeleteError clears it.
		isFinishing = true
		// Bound to the fragment's own lifecycle rather than the view's.
		RestClient.api.deleteSearch(searchId)
			.retryObservableWithResId(context, R.string.delete_circle_error_message)
			.observeOn(mainThread())
			.autoDispose(this, Lifecycle.Event.ON_DESTROY)
			.subscribe(::onDeleteSuccess, ::onDeleteError)
	}

	/**
	 * The cast throws if map_view is missing or is not a SupportMapFragment.
	 */
	private fun getMapFragment(): SupportMapFragment
		= childFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment

	private fun onExtendSuccess(search: Search) {
		loadSearchAndMatches()
		CircleExtendedDialog().let { it.showDialogFragment(childFragmentManager) }
	}

	private fun onExtendError(e: Throwable) {
		LogUtil.errorWithThrowable(logTag, "Extending circle failed", e)
		showExtendFailedDialog()
	}

	/**
	 * run yields Unit when the map exists, so the elvis return fires only for a null map;
	 * mapStyled then stays false and a later call tries again. Gestures are disabled, which keeps
	 * the map static.
	 */
	private fun applyMapStyle() {
		if (mapStyled) return

		googleMap?.run {
			setMapStyle(MapStyleOptions.loadRawResourceStyle(context!!, R.raw.map_style))
			uiSettings.setAllGesturesEnabled(false)
		} ?: return

		mapStyled = true
	}

	private fun setupMapOverlay(search: Search) {
		// One-time setup: it creates the marker manager, links camera moves to it and fits the
		// map.
		if (overlayReady) return

		val map = googleMap ?: return

		applyMapStyle()

		mapOverlay = MapMarkerManager(
			map,
			map_marker_overlay_container,
			{ clickedSearch ->
				if (clickedSearch is Search) {
					MatchManager
						.matchesBySearch(clickedSearch.searchIdOrDraft)
						.firstElement()
						.map { it.first() }
						.observeOn(mainThread())
						.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
						.subscribe({ apartment ->
							val context = this.context ?: return@subscribe

							val intent = Intent(this.context, ListingActivity::class.java).apply {
								putExtra(ListingActivity.SELECTED_SEARCH_ID, clickedSearch.searchIdOrDraft)
								putExtra(ListingActivity.SELECTED_PROPERTY_ID, apartment.property_id)
							}

							context.startActivity(intent)
						}) {
							LogUtil.errorWithThrowable(
								logTag,
								"Error resolving clicked search's property_id",
								it
							)
						}
				}
			}
		)

		searchId = search.searchIdOrDraft
		// Each camera move passes the new projection to the overlay so the markers follow the map.
		map.setOnCameraMoveListener {
			mapOverlay?.projection = map.projection
		}
		fitMapToSearch(search)
		overlayReady = true
	}

	/**
	 * Frames the search with 20dp of padding and then refreshes the overlay projection; with no
	 * map yet, both steps do nothing.
	 */
	private fun fitMapToSearch(search: Search) {
		val bounds = LatLngBounds.builder()
			.includeSearch(search)
			.build()
		googleMap?.moveCamera(
			CameraUpdateFactory.newLatLngBounds(bounds, resources.dpToPx(20f)))
		mapOverlay?.projection = googleMap?.projection
	}
}

/** Counts shown for a circle: times listed, times viewed and matched apartments. */
private data class SearchStats(val listed: Int, val viewed: Int, val apartments: Int)
