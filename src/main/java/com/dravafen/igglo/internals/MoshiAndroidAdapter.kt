/*
 * Lets Moshi read and write Android Uri values as plain JSON strings, via Uri.parse and toString.
 */
package com.dravafen.igglo.internals

import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** Moshi JSON/internal value converter for [Uri]s. */
internal object MoshiAndroidAdapter {
    @FromJson fun fromJson(json: String): Uri = Uri.parse(json)
    @ToJson fun toJson(uri: Uri): String = uri.toString()
}
