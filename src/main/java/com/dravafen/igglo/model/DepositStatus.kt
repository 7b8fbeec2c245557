/*
 * Lists the states a deposit can be in; Moshi converts them to and from JSON by constant name.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class DepositStatus {
    ACTIVE,
    CANCELED,
    PENDING,
    ACTIVATION_INCOMPLETE,
    ACTIVATION_INCOMPLETE_CAN_NOT_RETRY,
    ACTIVATION_REQUIRES_ACTION,
    RECURRING_FEE_CANNOT_BE_CHARGED,
    RECURRING_FEES_REQUIRES_ACTION
}
