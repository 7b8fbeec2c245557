// Stand-in for Google Maps' BitmapDescriptor and BitmapDescriptorFactory (play-services-maps),
// which can't be had here.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** A marker image, named by its drawable resource. */
class BitmapDescriptor internal constructor(val resourceId: Int) {
    fun loadDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, resourceId)
}

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
