package com.dravafen.igglo.util

import android.animation.Animator
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

/**
 * Manages map markers.
 *
 * @param map Google Map instance.
 * @param containerView View container which circles are drawn on.
 * @param onMarkerClick Callback for pressed circles.
 */
class MapMarkerManager(
    map: GoogleMap,
    containerView: ViewGroup,
    onMarkerClick: ((Any?) -> Unit)?
) {
    // Google Map projection. Used for getting screen positions for circles.
    var projection: Projection? = null
        set(value) {
            field = value
            // Null only drops the stored projection. A non-null one repositions every marker.
            if (value != null) {
                // Update view if new projection available
                adapter.refreshPositions(value)
            }
        }

    // The animation that the markers run, if any; nothing here starts one.
    var activeAnimation: Animator? = null

    // Draws map markers.
    private val adapter = CircleMarkerRenderer(
        containerView,
        containerView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater,
        onMarkerClick
    )

    // Current search filter.
    private val queryInput = BehaviorRelay.createDefault("")

    // Subscription to searches stream.
    private val disposable = createSearchStream()
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            { searches ->
                // Update view
                adapter.updateMarkers(searches.associateBy { s ->
                    s.searchIdOrDraft
                })
                // Markers created by updateMarkers have no screen position yet, so reposition them
                // whenever a projection is known.
                projection?.let { adapter.refreshPositions(it) }
            },
            { t ->
                LogUtil.errorWithThrowable("MapMarkerManager", "Error in getting searches:", t)
            }
        )

    /**
     * Clear marker manager.
     */
    fun destroy() {
        adapter.clear()
        // Through the setter, null runs no repositioning.
        projection = null

        disposable.dispose()
    }

    /**
     * Update search filter (query text).
     */
    fun setQuery(newValue: String) {
        queryInput.accept(newValue)
    }

    /**
     * Combine the searches with the current query into the list of searches to show.
     */
    private fun createSearchStream(): Observable<List<Search>> {
        val searchesStream = SearchManager.searches

        val queryStream = queryInput

        return Observable.combineLatest(
            searchesStream,
            queryStream,
            SearchFilterCombiner<List<Search>, String, List<Search>>()
        )
    }

    // Filter searches based on a query.
    private class SearchFilterCombiner<T1 : Any, T2 : Any, R : Any> : BiFunction<T1, T2, R> {
        override fun apply(t1: T1, t2: T2): R {
            // Casts assume the type arguments used in createSearchStream; a query that is not a
            // String would throw ClassCastException.
            val searches = t1 as List<Search>
            val query = t2 as String
            // Example: query "s2" with s1 (radius 5), s2 (radius 5) and s3 (radius 0) leaves only
            // s1. An empty query keeps every search with a positive radius.
            return searches
                .filter { search: Search ->
                    // Only searches with a positive radius
                    search.radius > 0
                            // Leave out the search matching the query
                            && (query.isEmpty()
                            || search.search_id != query)
                } as R
        }
    }
}
