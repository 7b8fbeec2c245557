/*
 * Shows one equally wide price label per deposit level and highlights the one at depositSize. The
 * labels are built in DepositLevel order, so a level's position in values() is also its label
 * index. Both companion refreshes read the view's current prices and depositSize and write into
 * those labels. Setting prices or depositSize passes the new and then the old value to the
 * matching change action, and init runs both refreshes once for the starting values.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.model.DepositBillingInterval
import com.dravafen.igglo.model.DepositLevel
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.util.getThemeColor
import java.text.NumberFormat
import java.util.Currency
import kotlin.properties.Delegates

/**
 * A row of monthly prices, one label per deposit level. The label of the selected deposit size
 * (an index into DepositLevel) is highlighted.
 */
class DepositPriceView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val priceLabels: List<TextView> = DepositLevel.values().map {
        TextView(context).apply { gravity = Gravity.CENTER }
    }

    private val pricesChanged = DepositPriceChangedAction(this)
    private val depositSizeChanged = DepositPriceIntChangeAction(this)

    var prices: DepositPrice by Delegates.observable(DepositPrice()) { _, old, new ->
        pricesChanged(new, old)
    }

    var depositSize: Int by Delegates.observable(0) { _, old, new ->
        depositSizeChanged(new, old)
    }

    init {
        orientation = HORIZONTAL
        // Zero width with weight 1 gives every label an equal share of the row.
        priceLabels.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
        refreshPriceLabels(this)
        refreshTextColors(this)
    }

    companion object {
        fun refreshPriceLabels(view: DepositPriceView) {
            val format = NumberFormat.getCurrencyInstance().apply {
                currency = Currency.getInstance(view.prices.currency)
            }
            // With no monthly entry the map is empty and every label is blank; a level missing
            // from the map also gets an empty string.
            val monthlyFees = view.prices.recurring_fees[DepositBillingInterval.MONTHLY].orEmpty()
            DepositLevel.values().forEachIndexed { index, level ->
                view.priceLabels[index].text = monthlyFees[level]?.let { format.format(it) } ?: ""
            }
        }

        fun refreshTextColors(view: DepositPriceView) {
            // A depositSize outside the label indices leaves every label gray.
            view.priceLabels.forEachIndexed { index, label ->
                label.setTextColor(
                    view.getThemeColor(if (index == view.depositSize) R.color.tealish else R.color.medium_gray)
                )
            }
        }
    }
}
