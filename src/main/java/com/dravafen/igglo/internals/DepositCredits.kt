/*
 * JSON fields that are left out fall back to an amount of 0 and the euro.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass
import java.util.Currency

@JsonClass(generateAdapter = true)
data class DepositCredits(
        val amount: Int = 0,
        val currency: Currency = Currency.getInstance("EUR")
)
