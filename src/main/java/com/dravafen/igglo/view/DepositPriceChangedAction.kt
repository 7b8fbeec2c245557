/*
 * Listener for deposit price changes: the new and old DepositPrice values are ignored, and every
 * change just refreshes the view's price labels.
 */
package com.dravafen.igglo.view

import com.dravafen.igglo.model.DepositPrice

internal class DepositPriceChangedAction(private val view: DepositPriceView) : (DepositPrice, DepositPrice) -> Unit {
    fun onDepositPricesChanged(prices: DepositPrice, old: DepositPrice) {
        DepositPriceView.refreshPriceLabels(view)
    }

    override fun invoke(prices: DepositPrice, old: DepositPrice) {
        onDepositPricesChanged(prices, old)
    }
}
