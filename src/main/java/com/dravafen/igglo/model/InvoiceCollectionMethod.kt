/*
 * Says how an Invoice is collected; entries are matched by name.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
@Suppress("EnumEntryName")
enum class InvoiceCollectionMethod {
    charge_automatically,
    send_invoice
}
