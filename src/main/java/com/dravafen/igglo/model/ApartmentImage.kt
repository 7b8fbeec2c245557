/*
 * Apartment image data; the annotation lets Moshi look up its ApartmentImageJsonAdapter.
 */
package com.dravafen.igglo.model

import android.net.Uri
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApartmentImage(val id: String, val primary: Boolean, val url: Uri)
