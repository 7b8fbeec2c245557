/*
 * Holds one deposit level choice for a sorted list: its billing interval, level, month count,
 * price and currency.
 */
package app.deposit.level

import com.dravafen.igglo.model.DepositBillingInterval
import com.dravafen.igglo.model.DepositLevel

import app.extensions.StableIdItem

import java.util.Currency

data class DepositLevelItem(val billingInterval: DepositBillingInterval,
                            val level: DepositLevel,
                            val monthCount: Int,
                            val price: Double,
                            val currency: Currency) : StableIdItem<DepositLevelItem> {
    /**
     * Orders items by month count ascending, so an item with 3 months sorts before one with 12.
     */
    override fun compareTo(other: DepositLevelItem): Int =
        this.monthCount.compareTo(other.monthCount)

    override val stableId: String get() = this.level.toString()
}
