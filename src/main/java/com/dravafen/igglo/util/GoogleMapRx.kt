package com.dravafen.igglo.util

import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.GoogleMap
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Single
import io.reactivex.functions.BiFunction

/**
 * Get the map instance when it's ready.
 */
fun SupportMapFragment.observeGoogleMap(): Single<GoogleMap> {
    return Single.create<GoogleMap> { emitter ->
        getMapAsync { map ->
            // Emit only if the emitter is not yet disposed
            if (!emitter.isDisposed) {
                emitter.onSuccess(map)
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
    return Single.zip(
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
        Single.just(true)
    } else {
        RxView.layoutChanges(mapLayout)
            .map { true }
            .first(false)
    }
}
