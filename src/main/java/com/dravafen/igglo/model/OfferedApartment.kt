/*
 * Holds one apartment listing that Moshi builds through a generated adapter, with every property
 * defaulted so absent JSON keys fall back to these values.
 */
package com.dravafen.igglo.model

import com.dravafen.igglo.view.searchEditView.AreaUnit
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.GregorianCalendar

@JsonClass(generateAdapter = true)
data class OfferedApartment(
    val property_id: String = "",
    val search_id: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val description: String = "",
    val apartment_type: Int = 0,
    val housing_type: String = "",
    val area: Double = 0.0,
    val area_unit: AreaUnit = AreaUnit.METER,
    val features: List<String> = listOf(),
    val rental_type: LeaseType = LeaseType.CONTINUOUS,
    val available_from: Calendar = GregorianCalendar.getInstance(),
    val images: List<ApartmentImage> = listOf(),
    val property_owner: String = "",
    val notification_shown: Boolean = true
) {
    /**
     * Recomputed as a new sorted list on each access; sortedWith is stable, so images keep their
     * order within each group.
     */
    val sortedImages: List<ApartmentImage> get() = images.sortedWith(ApartmentImageComparator())

    /**
     * Negating primary makes primary images map to false, which sorts before true.
     */
    class ApartmentImageComparator : Comparator<ApartmentImage> {
        //  sort to retrieve Primary Image first, then the rest.
        override fun compare(p0: ApartmentImage, p1: ApartmentImage): Int = compareValues(!p0.primary, !p1.primary)
    }
}
