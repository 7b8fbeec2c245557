/*
 * Holds one map search marker's views and coordinates. The mutable size and the text visibility
 * start at 0 and NOT_INITIALIZED.
 */
package com.dravafen.igglo.util

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.dravafen.igglo.view.CircleArcView
import com.dravafen.igglo.view.MapCircleIndicatorView

internal data class SearchMarker(
        val arcView: CircleArcView,
        val textsLayout: View?,
        val matchCountLayout: View?,
        val matchCountText: TextView?,
        val radiusLayout: MapCircleIndicatorView?,
        val coordinates: LatLng,
        var currentSize: Int = 0,
        var matchCountTextVisibility: MatchCountTextVisibility = MatchCountTextVisibility.NOT_INITIALIZED
)
