// Stand-in for Google Maps' MapStyleOptions (play-services-maps), which can't be had here.
package com.google.android.gms.maps.model

import android.content.Context
import org.json.JSONArray

/** A map style as JSON text (an array of style rules). */
class MapStyleOptions(val json: String) {
    /** The style rules, parsed; throws org.json.JSONException for text that is not a JSON array. */
    val rules: JSONArray get() = JSONArray(json)

    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions =
            context.resources.openRawResource(resourceId).use {
                MapStyleOptions(it.readBytes().toString(Charsets.UTF_8))
            }
    }
}
