/*
 * Shows purchasable circle bundles in a sorted list in which one row can be selected. A row click
 * goes through selectPosition, which redraws the old and new rows and pushes the chosen bundle to
 * a relay. bind compares each row with the stored position to pick the selected or unselected
 * background.
 */
package app.profile.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.extensions.SortedListAdapter
import com.dravafen.igglo.R
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.view.CircleArcView
import java.text.MessageFormat
import kotlinx.android.synthetic.main.list_item_circle_iap_product.view.*
import com.jakewharton.rxrelay2.BehaviorRelay

class CircleBundleAdapter : SortedListAdapter<CircleBundle, CircleBundleAdapter.CircleBundleViewHolder>(CircleBundle::class.java) {
    /**
     * -1 means no row is selected yet, so no bound position matches it.
     */
    private var selectedPosition: Int = -1

    override fun onBindViewHolder(holder: CircleBundleViewHolder, position: Int) {
        val item = sortedList.get(position)
        holder.bind(item, selectedPosition == position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CircleBundleViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_circle_iap_product, parent, false)
        return CircleBundleViewHolder(itemView)
    }

    inner class CircleBundleViewHolder(private val rootView: View): RecyclerView.ViewHolder(rootView) {
        init {
            rootView.circleBasePricingListItemRoot.setOnClickListener {
                // layoutPosition is the row's current place in the laid-out list, and
                // selectPosition uses it to read the bundle from sortedList.
                selectPosition(layoutPosition)
            }
        }

        fun bind(circleBundle: CircleBundle, selected: Boolean) {
            // MessageFormat fills the localized pattern with the bundle's circle count as its
            // first argument.
            val messageFormat = MessageFormat(rootView.resources.getString(R.string.purchase_additional_bundle_circle_count))
            val backgroundResourceId = when {
                selected -> R.drawable.circle_iap_product_selected_background
                else -> R.drawable.circle_iap_product_unselected_background_ripple
            }

            rootView.circleBasePricingListItemRoot.background =
                    rootView.resources.getDrawable(
                            backgroundResourceId,
                            rootView.context.theme
                    )

            rootView.circleBasePricingBaseCircleArc.animateRatio(0.96f, false)
            rootView.circleBasePricingTitleText.text =
                    messageFormat.format(arrayOf(circleBundle.circleCount))
            rootView.circleBasePricingPrice.text = circleBundle.price
        }

    }

    /**
     * Refreshing both the previous and the new row makes each rebind with the right background;
     * the new position must be in range because sortedList is read at it.
     */
    fun selectPosition(position: Int) {
        // Update the selection.
        refreshItemAt(selectedPosition)
        selectedPosition = position
        refreshItemAt(selectedPosition)
        selectionSubject.accept(Optional.of(sortedList.get(selectedPosition)))
    }

    /**
     * BehaviorRelay keeps the latest selection and replays it to each new subscriber; nothing is
     * emitted before the first selection.
     */
    val selectionSubject: BehaviorRelay<Optional<CircleBundle>> = BehaviorRelay.create()
}
