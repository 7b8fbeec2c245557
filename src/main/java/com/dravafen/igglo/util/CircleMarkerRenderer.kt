/*
 * Draws and updates Android views over a map for each Search, made up of an arc view that traces
 * the search radius and either a radius label (drafts, which have no search_id) or an inflated
 * layout with time left and match count. MarkerManager drives it: createMarker builds the views
 * and adds them to containerView, repositionMarker sizes and moves them using the map Projection,
 * and removeMarker detaches them again. Per-marker state (currentSize, matchCountTextVisibility)
 * lives in SearchMarker between calls. Showing the circle and the match text switches with
 * hysteresis, so a radius hovering near a threshold does not make them flicker.
 */
package com.dravafen.igglo.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.view.CircleArcView
import com.dravafen.igglo.view.MapCircleIndicatorView
import com.dravafen.igglo.view.isVisible
import com.dravafen.igglo.view.measureAndLayout
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import java.util.Locale
import search.summary.SearchSummary
import com.google.android.gms.maps.Projection
import com.google.maps.android.SphericalUtil

internal class CircleMarkerRenderer(
    val containerView: ViewGroup,
    private val inflater: LayoutInflater,
    private val onMarkerClick: ((Search) -> Unit)?
) : MarkerManager<Search, SearchMarker>() {
    private val resources = containerView.context.resources
    private val labelFormatter = SearchSummary(containerView.context)
    /**
     * Pixel threshold compared with the on-screen radius, not the diameter, to decide whether the
     * match count text is shown.
     */
    private val minSizeForText =
        resources.getDimensionPixelSize(R.dimen.map_circle_min_size_for_matches_text)
            .toDouble()
    /**
     * Pixel threshold compared with the on-screen radius to decide whether the arc is visible.
     */
    private val minCircleSize =
        resources.getDimensionPixelSize(R.dimen.map_circle_min_size_for_circle)
            .toDouble()
    /** Fraction of a threshold by which a size must pass it before the shown state toggles. */
    private val hysteresis = 0.05

    /**
     * Used to centre the radius label vertically on the circle centre.
     */
    private val indicatorHeight = resources.getDimensionPixelSize(
        R.dimen.map_circle_radius_indicator_text_box_height
    )
    /**
     * Subtracted from the circle size before halving, to give the radius label's line length.
     */
    private val arcWidth = resources.getDimensionPixelSize(R.dimen.map_circle_arc_background_width)
    /**
     * The radius label's left edge sits this far left of the circle centre.
     */
    private val layoutPadding = resources.getDimensionPixelOffset(
        R.dimen.map_circle_radius_layout_padding
    )

    private fun onMarkerClicked(search: Search, view: View) {
        onMarkerClick?.invoke(search)
    }

    /**
     * Keeps the current state inside a band around the threshold. For example, with threshold 100
     * a hidden item shows only when distance exceeds 105, a shown item hides only when distance
     * drops below 95, and anything from 95 to 105 keeps its state.
     */
    private fun updateShownState(current: Boolean, threshold: Double, distance: Double): Boolean {
        var shown = current
        if (!shown && distance > threshold * (1 + hysteresis)) shown = true
        else if (shown && distance < threshold * (1 - hysteresis)) shown = false
        return shown
    }

    override fun createMarker(search: Search): SearchMarker {
        val context = containerView.context
        val arcView = CircleArcView(context)
        // Added with zero size because repositionMarker lays it out at the real size. Being added
        // first, it draws beneath the text views added later.
        containerView.addView(arcView, FrameLayout.LayoutParams(0, 0))
        // Drafts get no progress arc and show a radius label instead of time and match count.
        val isDraft = search.search_id == null
        val showTime = !isDraft
        val expiredOrDelisted = search.isExpired || search.isInactive
        arcView.enableArc = showTime
        arcView.expired = expiredOrDelisted
        if (arcView.enableArc) arcView.animateRatio(labelFormatter.searchProgress(search), true)

        var layoutForText: RelativeLayout? = null
        var matchCountLayout: View? = null
        var matchCountText: TextView? = null
        var radiusTextLayout: MapCircleIndicatorView? = null
        if (isDraft) {
            radiusTextLayout = MapCircleIndicatorView(containerView.context)
            // The radius is formatted as a distance and upper-cased in the default locale.
            radiusTextLayout.text = FormatUtils.formatDistance(search.radius.toFloat()).uppercase(Locale.getDefault())
            radiusTextLayout.measureAndLayout()
            containerView.addView(radiusTextLayout)
        } else {
            // Inflated without attaching, then added below with WRAP_CONTENT params.
            layoutForText = inflater.inflate(R.layout.map_marker_time_and_match_count, containerView, false) as RelativeLayout
            onMarkerClick?.let { layoutForText.setOnClickListener { view -> onMarkerClicked(search, view) } }
            val textView = layoutForText.findViewById<TextView>(R.id.time_left_text)
            if (!expiredOrDelisted) {
                val daysLeft = labelFormatter.daysLeft(search)
                textView.text = daysLeft
                // An empty days-left string makes the label invisible while keeping its space.
                textView.setVisibleOrInvisible(daysLeft.isNotEmpty())
            } else {
                // Expired or inactive searches show a fixed string on the expired background
                // instead of days left.
                textView.text = resources.getString(R.string.map_view_marker_not_active_text)
                textView.setVisibleOrInvisible(true)
                textView.setBackgroundResource(R.drawable.map_circle_radius_background_expired)
            }
            matchCountLayout = layoutForText.findViewById(R.id.match_count_layout)
            matchCountText = layoutForText.findViewById(R.id.match_count_text)
            layoutForText.measureAndLayout()
            containerView.addView(
                layoutForText,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        // Views that do not apply to this kind of search stay null in the marker.
        return SearchMarker(
            arcView = arcView,
            textsLayout = layoutForText,
            matchCountLayout = matchCountLayout,
            matchCountText = matchCountText,
            radiusLayout = radiusTextLayout,
            coordinates = search.toLatLng
        )
    }

    override fun removeMarker(marker: SearchMarker) {
        // Each view is removed from whatever parent it currently has; null or already detached
        // views are skipped.
        listOf(marker.arcView, marker.textsLayout, marker.radiusLayout).forEach { view ->
            (view?.parent as? ViewGroup)?.removeView(view)
        }
    }

    override fun repositionMarker(search: Search, marker: SearchMarker, projection: Projection) {
        // Offsets the centre by the search radius, in metres as SphericalUtil expects, along a 45
        // degree heading, so its screen position gives the radius in pixels.
        val northwest = SphericalUtil.computeOffset(marker.coordinates, search.radius.toDouble(), 45.0)
        val center = projection.toScreenLocation(marker.coordinates)
        val top = projection.toScreenLocation(northwest)
        // The radius in pixels is the distance between the two points returned by toScreenLocation.
        val radius = distance(center, top)
        // Diameter plus the arc's internal padding, truncated; for example a radius of 40.6 px
        // with padding 10 gives 91.
        val size = (2 * radius + marker.arcView.internalPadding).toInt()
        val previousSize = marker.currentSize
        val radiusLayout: MapCircleIndicatorView? = marker.radiusLayout
        // Layout work runs only when the pixel size changes, using the size cached on the marker.
        if (size != previousSize) {
            marker.arcView.layout(0, 0, size, size)
            marker.currentSize = size
            // Integer division; for example size 91 and arcWidth 6 give a line length of 42.
            radiusLayout?.updateLineLength((size - arcWidth) / 2)
        }
        // The arc's current visibility serves as the prior state for the hysteresis check.
        val addCircle: Boolean = updateShownState(marker.arcView.isVisible, minCircleSize, radius)
        if (addCircle != marker.arcView.isVisible) {
            marker.arcView.setVisibleOrInvisible(addCircle)
        }

        // A null match count counts as 0, and the match layout is gone when there are none.
        val timesMatched = search.times_matched ?: 0
        marker.matchCountLayout?.setGone(timesMatched == 0)
        val desiredVisibility = when (
            updateShownState(
                marker.matchCountTextVisibility == MatchCountTextVisibility.SHOWN,
                minSizeForText,
                radius
            )
        ) {
            true -> MatchCountTextVisibility.SHOWN
            else -> MatchCountTextVisibility.NOT_SHOWN
        }
        // When NOT_SHOWN, the text is emptied and only the dot-sized indicator remains.
        marker.matchCountText?.text =
            if (desiredVisibility == MatchCountTextVisibility.SHOWN) timesMatched.toString() else ""
        val textsLayout = marker.textsLayout
        // Restyling runs only on a state change and only when the match views exist, which
        // excludes drafts. The new state is stored first.
        if ((desiredVisibility != marker.matchCountTextVisibility) &&
            (marker.matchCountLayout != null) &&
            (marker.matchCountText != null)) {
            marker.matchCountTextVisibility = desiredVisibility
            val matchCountLayout = marker.matchCountLayout
            val layoutParams = matchCountLayout!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.topMargin =
                if (desiredVisibility == MatchCountTextVisibility.SHOWN)
                    resources.getDimensionPixelOffset(R.dimen.map_circle_match_count_top_margin)
                else resources.getDimensionPixelOffset(R.dimen.map_circle_matches_indicator_top_margin)
            matchCountLayout.layoutParams = layoutParams
            val matchCountText = marker.matchCountText
            // The matching icon is drawn on the left only when SHOWN; resource 0 clears it.
            matchCountText!!.setCompoundDrawablesWithIntrinsicBounds(
                if (desiredVisibility == MatchCountTextVisibility.SHOWN) R.drawable.matching_icon else 0,
                0,
                0,
                0
            )
            // The text's parent must hand out FrameLayout params, or this cast throws
            // ClassCastException.
            val params = matchCountText.layoutParams as FrameLayout.LayoutParams
            // SHOWN gives a wrap-width text box; otherwise a square dot of equal width and height.
            if (desiredVisibility == MatchCountTextVisibility.SHOWN) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height =
                    resources.getDimensionPixelOffset(R.dimen.map_circle_radius_indicator_text_box_height)
            } else {
                val px = resources.getDimensionPixelOffset(R.dimen.map_circle_matches_indicator_dot_size)
                params.width = px
                params.height = px
            }
            matchCountText.layoutParams = params
            (textsLayout as ViewGroup).measureAndLayout()
        }
        // Views are laid out at the origin, so translation alone centres them on the projected
        // point.
        marker.arcView.translationX = center.x - marker.arcView.width / 2f
        marker.arcView.translationY = center.y - marker.arcView.height / 2f
        // textsLayout and radiusLayout are null for one kind of search each, so only the present
        // one moves.
        textsLayout?.translationX = center.x - (textsLayout?.width ?: 0) / 2f
        textsLayout?.translationY = center.y - (textsLayout?.height ?: 0) / 2f
        radiusLayout?.translationX = center.x - layoutPadding.toFloat()
        radiusLayout?.translationY =
            center.y - indicatorHeight / 2f
    }
}
