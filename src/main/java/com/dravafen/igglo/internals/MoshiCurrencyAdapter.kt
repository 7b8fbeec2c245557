/*
 * Lets Moshi read and write Currency values as JSON strings holding the currency code;
 * Currency.getInstance throws on unknown codes.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Currency

/** Moshi JSON/internal value converter for [Currency]s. */
internal object MoshiCurrencyAdapter {
    @FromJson fun fromJson(json: String): Currency = Currency.getInstance(json)
    @ToJson fun toJson(currency: Currency): String = currency.getCurrencyCode()
}
