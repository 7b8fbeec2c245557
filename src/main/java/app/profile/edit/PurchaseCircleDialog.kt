package app.profile.edit

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.FullscreenDialog
import app.extensions.getOrNull
import com.dravafen.igglo.R

/**
 * Offers the circle bundles (in-app products) for sale. The primary button reports the selected
 * bundle's SKU through notifyPurchase before the click, so the purchasing activity knows what to
 * buy.
 */
class PurchaseCircleDialog : FullscreenDialog() {
    private val bundleAdapter = CircleBundleAdapter()

    override fun onConfigure() {
        setTitle(R.string.purchase_circle_dialog_title)
        setBodyText(R.string.purchase_circle_dialog_text)
        showCloseButton()

        addContentView(RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = bundleAdapter
        })

        // The bundles on sale: the SKUs and their circle counts, position by position.
        val skus = resources.getStringArray(R.array.purchase_circle_skus)
        val counts = resources.getIntArray(R.array.purchase_circle_counts)
        bundleAdapter.updateItems(skus.zip(counts.toList()) { sku, count -> CircleBundle(sku, count) })
        bundleAdapter.selectPosition(0)

        addButtonWithTextRes(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.purchase_circle_dialog_button) {
            bundleAdapter.selectionSubject.value?.getOrNull()?.let { notifyPurchase(it.sku) }
            onButtonClicked(ButtonType.PRIMARY_BUTTON)
            dismiss()
        }
    }
}
