/*
 * Holds the two required strings, data and signature, for a receipt.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PurchaseReceiptGoogle (
	val data: String,
	val signature: String
)
