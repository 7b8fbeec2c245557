// Stand-in for Google Maps' SupportMapFragment (play-services-maps), which can't be had here.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A fragment showing a MapView and passing its lifecycle on to it. */
class SupportMapFragment : Fragment() {
    private var mapView: MapView? = null
    private val pending = mutableListOf<OnMapReadyCallback>()

    fun getMapAsync(callback: OnMapReadyCallback) {
        val view = mapView
        if (view != null) view.getMapAsync(callback) else pending.add(callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The map always starts with default options. This stub's newInstance takes no
        // GoogleMapOptions, unlike Google Maps, which has an overload that does.
        val view = MapView(inflater.context, null as GoogleMapOptions?)
        view.onCreate(savedInstanceState?.getBundle(KEY_MAP_STATE))
        mapView = view
        pending.forEach { view.getMapAsync(it) }
        pending.clear()
        return view
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.let { view -> outState.putBundle(KEY_MAP_STATE, Bundle().also { view.onSaveInstanceState(it) }) }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroyView() {
        mapView?.onDestroy()
        mapView = null
        super.onDestroyView()
    }

    companion object {
        private const val KEY_MAP_STATE = "com.google.android.gms.maps.SupportMapFragment.map"

        @JvmStatic
        fun newInstance(): SupportMapFragment = SupportMapFragment()
    }
}
