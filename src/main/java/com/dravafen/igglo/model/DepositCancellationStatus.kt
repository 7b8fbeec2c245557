/*
 * Cancellation states of a deposit; NOT_CANCELLED is Deposit's default.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class DepositCancellationStatus {
    TENANT,
    ADMIN,
    FAILED_PAYMENT,
    NOT_CANCELLED,
}
