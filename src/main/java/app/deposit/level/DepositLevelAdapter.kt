/*
 * Shows deposit level choices in a RecyclerView, one row per item, and keeps track of a single
 * selected row. A row click calls selectPosition with that row's layout position. selectPosition
 * stores the position, rebinds the old and new rows, and looks up the selected item.
 * onBindViewHolder then tells each row whether its position equals the stored one, and bind styles
 * the row and fills in the month count and a price in the item's currency.
 */
package app.deposit.level

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.extensions.SortedListAdapter

import com.dravafen.igglo.R
import com.dravafen.igglo.model.DepositBillingInterval
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.view.CircleArcView

import java.text.MessageFormat
import java.text.NumberFormat

class DepositLevelAdapter : SortedListAdapter<DepositLevelItem, DepositLevelAdapter.ViewHolder>(DepositLevelItem::class.java) {

    /**
     * -1 means no row is selected, so every row binds as unselected until selectPosition runs.
     */
    private var selectedPosition: Int = -1
    private var selectedItem: DepositLevelItem? = null

    fun getSelectedItem(): DepositLevelItem? = this.selectedItem

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(this.sortedList[position], selectedPosition == position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_deposit_level, parent, false)
        return ViewHolder(view)
    }

    /**
     * Example: with row 2 selected, a click on row 5 rebinds row 2 as unselected and row 5 as
     * selected, then selectedItem becomes the item at position 5.
     */
    fun selectPosition(position: Int) {
        val prevSelectedPosition = this.selectedPosition
        this.selectedPosition = position
        this.refreshItemAt(prevSelectedPosition)
        this.refreshItemAt(selectedPosition)

        this.selectedItem = this.sortedList.getOrNull(selectedPosition)
    }

    inner class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        /**
         * Each holder builds these formats once from string resources and reuses them for every
         * item bound to it.
         */
        private val monthCountFormat: MessageFormat =
            MessageFormat(rootView.resources.getString(R.string.deposit_level_selection_item_month_count))
        private val monthlyPriceFormat: MessageFormat =
            MessageFormat(rootView.resources.getString(R.string.deposit_level_selection_item_price_per_month))
        private val yearlyPriceFormat: MessageFormat =
            MessageFormat(rootView.resources.getString(R.string.deposit_level_selection_item_price_per_year))

        init {
            rootView.findViewById<ConstraintLayout>(R.id.depositLevelLayout).setOnClickListener {
                // layoutPosition is read at click time, so the row's current place in the list is
                // what gets selected.
                selectPosition(layoutPosition)
            }
        }

        fun bind(item: DepositLevelItem, isSelected: Boolean) {
            if (isSelected) {
                itemView.findViewById<ConstraintLayout>(R.id.depositLevelLayout)
                    .setBackgroundResource(R.drawable.deposit_level_selected_background)

                val priceView = itemView.findViewById<TextView>(R.id.priceText)
                priceView.setBackgroundResource(R.drawable.deposit_level_selected_price_background)
                priceView.setTextColor(priceView.getThemeColor(R.color.eggplant_two))
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.depositLevelLayout).background = null

                val priceView = itemView.findViewById<TextView>(R.id.priceText)
                priceView.setBackgroundResource(R.drawable.deposit_level_unselected_price_background)
                priceView.setTextColor(priceView.getThemeColor(R.color.white))
            }
            itemView.findViewById<CircleArcView>(R.id.circleArcView).animateRatio(1.0f, false)
            itemView.findViewById<TextView>(R.id.monthCountText).text = monthCountFormat.format(arrayOf(item.monthCount))

            // MONTHLY picks the monthly price text; any other billing interval uses the yearly
            // one.
            val priceFormat = if (item.billingInterval == DepositBillingInterval.MONTHLY) monthlyPriceFormat else yearlyPriceFormat
            // Price is shown in the item's currency with two fraction digits
            val numberFormat = priceFormat.formatsByArgumentIndex[0] as NumberFormat
            // The cast requires argument 0 of the chosen string resource to be a number format.
            // The currency is set again on every bind because one format serves items with
            // different currencies.
            numberFormat.currency = item.currency
            numberFormat.minimumFractionDigits = 2
            priceFormat.setFormatByArgumentIndex(0, numberFormat)
            itemView.findViewById<TextView>(R.id.priceText).text =
                priceFormat.format(arrayOf(item.price))
        }
    }
}
