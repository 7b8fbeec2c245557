/*
 * Reacts to any change in deposit size by refreshing the view's text colors; neither the new nor
 * the old size is read.
 */
package com.dravafen.igglo.view

internal class DepositPriceIntChangeAction(
    private val view: DepositPriceView
) : (Int, Int) -> Unit {
    fun onDepositSizeChanged(depositSize: Int, oldDepositSize: Int) {
        DepositPriceView.refreshTextColors(view)
    }

    override fun invoke(depositSize: Int, oldDepositSize: Int) {
        onDepositSizeChanged(depositSize, oldDepositSize)
    }
}
