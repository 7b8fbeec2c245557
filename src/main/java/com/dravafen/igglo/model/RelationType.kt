/*
 * Kinds of relation a recommendation can state, including UNSET.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RelationType {
    FRIEND,
    FAMILY_MEMBER,
    COWORKER,
    LANDLORD,
    UNSET
}
