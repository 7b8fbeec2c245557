/*
 * Groups a deposit price, the available credits and the deposit being edited into one immutable
 * value.
 */
package com.dravafen.igglo.activity

import com.dravafen.igglo.internals.DepositCredits
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.model.EditableDeposit

data class SummaryData(
    val price: DepositPrice,
    val credits: DepositCredits,
    val depositInEdit: EditableDeposit)
