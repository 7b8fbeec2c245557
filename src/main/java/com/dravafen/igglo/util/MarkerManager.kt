/*
 * Keeps one drawn marker per string key, paired with the data it was built from, and reconciles
 * that set against new keyed data. Keys that are gone or whose data no longer equals are removed
 * first, then missing keys get new markers. Subclasses supply create, remove and reposition, and
 * refreshPositions moves every stored marker using a given projection.
 */
package com.dravafen.igglo.util

import com.google.android.gms.maps.Projection

/**
 * Manages map markers.
 */
abstract class MarkerManager<T, M> {

    /**
     * Maps each caller-supplied key to at most one entry.
     */
    private val markers: MutableMap<String, Entry<T, M>> = mutableMapOf()

    /**
     * Clear all map markers.
     */
    fun clear() {
        for (entry in markers.values) {
            val markerObj = entry.markerObj
            removeMarker(markerObj)
        }
        markers.clear()
    }

    /**
     * Update map markers.
     */
    fun updateMarkers(newMarkers: Map<String, T>) {
        val currentMarkerIterator = markers.entries.iterator()
        while (currentMarkerIterator.hasNext()) {
            val (key, markerEntry) = currentMarkerIterator.next()
            // Compares with T's equals, so changed data for a kept key is removed here and
            // re-created below, never updated in place; e.g. key "a" with new data drops its old
            // marker, then gets a fresh one.
            if (newMarkers.containsKey(key) && newMarkers[key] == markerEntry.dataObj) {
                // No changes
                continue
            }

            LogUtil.debug("MapMarkerManager", "Removing map marker for $key")

            val markerObj = markerEntry.markerObj
            removeMarker(markerObj)
            // Removing through the iterator keeps the loop over entries valid.
            currentMarkerIterator.remove()
        }

        // Runs after removals, so keys dropped for changed data are added back here.
        val addedMarkers = newMarkers.filterKeys { key -> key !in markers }
        for ((key, newSearch) in addedMarkers) {
            LogUtil.debug("MapMarkerManager", "Adding map marker $key")

            val markerObj = createMarker(newSearch)
            val markerEntry = Entry(newSearch, markerObj)
            markers[key] = markerEntry
        }
    }

    /**
     * Keep marker positions up to date.
     */
    fun refreshPositions(projection: Projection) {
        for (markerEntry in markers.values) {
            repositionMarker(markerEntry.dataObj, markerEntry.markerObj, projection)
        }
    }

    /**
     * Called only by refreshPositions, once per stored entry.
     */
    abstract fun repositionMarker(dataObj: T, markerObj: M, projection: Projection)

    // Implement following methods for a custom marker to be drawn:

    /**
     * Create a marker for map.
     */
    abstract fun createMarker(data: T): M

    /**
     * Remove a marker from map.
     */
    abstract fun removeMarker(marker: M)

    private data class Entry<T, M>(val dataObj: T, val markerObj: M)

}
