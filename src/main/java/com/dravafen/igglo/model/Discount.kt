/*
 * Holds a discount's identifier, its starting and remaining credits, its currency and its status,
 * with no default values, and compares by value over all five fields. hashCode folds the same five
 * fields with multiplier 31, so equal discounts hash alike. DiscountJsonAdapter requires every one
 * of these fields to be present when reading.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass
import java.util.Currency
import java.util.UUID

@JsonClass(generateAdapter = true)
class Discount(
        val discount_id: UUID,
        val initial_credits: Int,
        val credits_left: Int,
        val currency: Currency,
        val status: DiscountStatus
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Discount) return false

        if (discount_id != other.discount_id) return false
        if (initial_credits != other.initial_credits) return false
        if (credits_left != other.credits_left) return false
        if (currency != other.currency) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        var result = discount_id.hashCode()
        result = 31 * result + initial_credits
        result = 31 * result + credits_left
        result = 31 * result + currency.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return "Discount(discount_id=$discount_id, initial_credits=$initial_credits, credits_left=$credits_left, currency=$currency, status=$status)"
    }
}
