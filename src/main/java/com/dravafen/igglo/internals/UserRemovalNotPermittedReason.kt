/*
 * Reasons that may block removing a user, carried by UserRemovalNotPermittedException.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class UserRemovalNotPermittedReason { DEPOSIT, PROPERTY_COMMISSION, RENTAL_INSURANCE, OFFERED_IN_COMMISSION }
