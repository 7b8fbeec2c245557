/*
 * Lists the billing reasons an Invoice may carry; JSON and Parcel code match entries by name.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class InvoiceBillingReason {
    manual,
    upcoming,
    subscription,
    subscription_create,
    subscription_cycle,
    subscription_threshold,
    subscription_update
}
