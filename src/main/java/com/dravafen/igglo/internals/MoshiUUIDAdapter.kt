/*
 * Lets Moshi read and write UUID values as JSON strings; UUID.fromString throws on malformed text.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

/** Moshi JSON/internal UUID value converter. */
internal object MoshiUUIDAdapter {
    @FromJson fun fromJson(json: String): UUID = UUID.fromString(json)
    @ToJson fun toJson(uuid: UUID): String = uuid.toString()
}
