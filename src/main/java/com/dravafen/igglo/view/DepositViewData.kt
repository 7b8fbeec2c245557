package com.dravafen.igglo.view

import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.util.Optional

/**
 * What ProfileDepositView's content is built from: the deposit and price once loaded, whether
 * loading either failed, and whether the user is active.
 */
data class DepositViewData(
    val deposit: Optional<Deposit>,
    val price: Optional<DepositPrice>,
    val failedToLoadData: Boolean,
    val userIsActive: Boolean
)
