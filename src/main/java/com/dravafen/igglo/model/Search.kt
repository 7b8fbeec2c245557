/*
 * Holds one housing search's criteria (centre point, radius, rent, housing and apartment types,
 * size range, lease start and type) plus purchase and expiry dates, status and counters. The
 * derived properties read status or compare expires with the current clock. The has/matches
 * helpers each compare one group of fields with another Search.
 */
package com.dravafen.igglo.model

import com.google.android.gms.maps.model.LatLng
import com.dravafen.igglo.internals.SerializeJsonNull
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class Search(
        val search_id: String? = null,
        val name: String = "",
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val radius: Int = 0,
        val monthly_rent: Int = 0,
        val housing_types: List<String> = emptyList(),
        val apartment_types: List<Int> = emptyList(),
        val features: List<String>? = null,
        val period_start: Calendar? = null,
        val rental_type: LeaseType? = null,
        @SerializeJsonNull val min_size : Double? = null,
        @SerializeJsonNull val max_size : Double? = null,
        val purchased: Calendar? = null,
        val expires: Calendar? = null,
        val status: SearchStatus? = null,
        val times_listed: Int? = null,
        val times_clicked: Int? = null,
        val times_matched: Int? = null
) {
    val isExpired: Boolean
        get() = status == SearchStatus.EXPIRED

    /**
     * Gives search_id, or the literal "DRAFT" when it is null.
     */
    val searchIdOrDraft: String
        get() = search_id ?: "DRAFT"

    val isInactive: Boolean
        get() = status == SearchStatus.INACTIVE

    /**
     * True for any expiry before now plus 7 days, including dates already past. An expiry 3 days
     * away gives true, 10 days gives false, and a null expiry gives false.
     */
    val isExpiringSoon: Boolean
        get() {
            val soon = Calendar.getInstance()
            soon.add(Calendar.DAY_OF_YEAR, 7)

            return expires?.before(soon) ?: false
        }

    val toLatLng: LatLng
        get() = LatLng(latitude, longitude)

    /**
     * Whole days until expires, rounded down; 0 once expired or when expires is null.
     */
    val remainingDays: Long
        get() {
            val expiresAt = expires ?: return 0L
            // Integer division truncates, so 47 hours left gives 1; a past expiry gives a negative
            // difference, which is clamped to 0.
            return maxOf(0L, (expiresAt.timeInMillis - System.currentTimeMillis()) / (24L * 60 * 60 * 1000))
        }

    fun matchesTimeAndLease(other: Search): Boolean {
        // Calendar equality compares the calendar's settings as well as its instant. Two null
        // values count as equal.
        return period_start == other.period_start && rental_type == other.rental_type
    }

    fun hasSameMonthlyRent(other: Search): Boolean {
        return monthly_rent == other.monthly_rent
    }

    fun hasSameFeatures(other: Search): Boolean {
        // Comparison is by element and in order, so [a, b] differs from [b, a], and null differs
        // from an empty list.
        return features?.toList() == other.features?.toList()
    }

    fun hasSameHousingAndSize(other: Search): Boolean {
        // Type lists must match in order; each size matches only an equal value or, when null,
        // another null.
        return housing_types.toList() == other.housing_types.toList()
                && apartment_types.toList() == other.apartment_types.toList()
                && min_size == other.min_size
                && max_size == other.max_size
    }
}
