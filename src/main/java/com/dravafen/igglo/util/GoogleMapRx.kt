package com.dravafen.igglo.util

import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment
import me.Single
import te.BiFunction
import xc.a_2
import y8.GoogleMap

/**
 * Get the map instance when it's ready.
 */
fun SupportMapFragment.observeGoogleMap(): Single<GoogleMap> {
    return Single.n<GoogleMap> { emitter ->
        getMapAsync { map ->
            // Emit only if the emitter is not yet disposed
            if (!emitter.f()) {
                emitter.c(map)
            }
        }
    }
}

/**
 * Get the map instance once [mapLayout] has been laid out and the map is ready.
 */
fun SupportMapFragment.observeMapWhenReady(mapLayout: ViewGroup): Single<GoogleMap> {
    // The combiner ignores the layout flag and passes on only the map, once both sources have
    // emitted.
    return Single.R(
        observeLayoutReady(mapLayout),
        this.observeGoogleMap(),
        BiFunction<Boolean, GoogleMap, GoogleMap> { _, map -> map }
    )
}

/**
 * Wait until [mapLayout] has been laid out. If it already has a size, return immediately.
 */
fun observeLayoutReady(mapLayout: ViewGroup): Single<Boolean> {
    // A view with non-zero width and height is already laid out, so there is nothing to wait for;
    // a zero in either means layout has not happened yet.
    return if (mapLayout.width > 0 && mapLayout.height > 0) {
        Single.B(true)
    } else {
        a_2.a(mapLayout)
            .i0 { true }
            .S(false)
    }
}
