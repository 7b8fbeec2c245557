/*
 * Billing periods for a deposit; Deposit defaults to MONTHLY.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class DepositBillingInterval {
    MONTHLY,
    YEARLY,
}
