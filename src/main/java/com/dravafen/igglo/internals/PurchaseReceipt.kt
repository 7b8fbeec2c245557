/*
 * The receipt wrapper sent as JSON; type becomes "GOOGLE" when absent.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PurchaseReceipt (
	val type: String = "GOOGLE",
	val receipt: PurchaseReceiptGoogle
)
