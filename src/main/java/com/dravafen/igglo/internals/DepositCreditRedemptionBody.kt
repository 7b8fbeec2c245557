package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

/**
 * Body of a deposit credit redemption; link is the discount link the user entered.
 */
@JsonClass(generateAdapter = true)
data class DepositCreditRedemptionBody(
  val link: String
)
