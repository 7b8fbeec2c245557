/*
 * Selectable deposit levels, serialised by name; Deposit defaults to TWO_MONTHS.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class DepositLevel {
    ONE_MONTH,
    TWO_MONTHS,
    THREE_MONTHS,
}
