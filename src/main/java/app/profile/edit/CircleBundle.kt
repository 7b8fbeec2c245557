/*
 * Holds a SKU with its circle count and price text; the SKU is its identity, and ordering follows
 * the count.
 */
package app.profile.edit

import app.extensions.StableIdItem

data class CircleBundle(val sku: String, val circleCount: Int, val price: String = "") : StableIdItem<CircleBundle> {
    override val stableId get() = sku
    override fun compareTo(other: CircleBundle) = circleCount.compareTo(other.circleCount)
}
